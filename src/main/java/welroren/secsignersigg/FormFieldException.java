package welroren.secsignersigg;

/**
 * Ein Formularfeld eines PDF-Dokuments passt nicht zu dem, was damit geschehen soll.
 */
public class FormFieldException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle a field that cannot be used as asked.
	 */
	public FormFieldException(String message) {
		super(message);
	}
}
