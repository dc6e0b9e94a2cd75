package welroren.secsignersigg;

/**
 * Das Ergebnis der Pruefung einer Signatur (Pruef-Sequenz). Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class VerifySignatureDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
}
