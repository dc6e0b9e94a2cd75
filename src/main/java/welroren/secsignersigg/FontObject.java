package welroren.secsignersigg;

/**
 * Eine Schrift einer Seite: ihr Schriftverzeichnis aus den Ressourcen.
 */
public class FontObject {
	/**
	 * The dictionary is stored as passed; nothing here reads from it.
	 */
	private final PdfDictionary dictionary;

	public FontObject(PdfDictionary dictionary) {
		this.dictionary = dictionary;
	}
}
