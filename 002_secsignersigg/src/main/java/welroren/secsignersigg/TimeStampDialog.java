package welroren.secsignersigg;

/**
 * Ein Zeitstempel (RFC 3161) fuer das Dokument oder fuer eine Signatur. Diese Version zeigt die
 * Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class TimeStampDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final String signatureLabel;
	private final boolean inline;

	/**
	 * @param signatureLabel die Beschriftung der gewaehlten Signatur, oder null
	 * @param inline ob der Zeitstempel in die Signatur kommt
	 */
	public TimeStampDialog(String signatureLabel, boolean inline) {
		this.signatureLabel = signatureLabel;
		this.inline = inline;
	}
}
