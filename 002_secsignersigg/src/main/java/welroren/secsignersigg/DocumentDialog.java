package welroren.secsignersigg;

/**
 * Die Anzeige des signierten Dokuments (Pruef-Sequenz). Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class DocumentDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
}
