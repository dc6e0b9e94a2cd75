package welroren.secsignersigg;

/**
 * Die Einzelheiten einer geprueften Signatur als Text (Pruef-Sequenz). Diese Version zeigt die Seite
 * mit ihrem Titel und der Navigation der Sequenz.
 */
public class SignatureDetailDialog extends CertificateView {
	private static final long serialVersionUID = 1L;

	public SignatureDetailDialog(int width, int height) {
		super(width, height);
	}
}
