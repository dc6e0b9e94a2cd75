package welroren.secsignerext;

/**
 * A failure of the SOAP handler.
 */
public class SoapHandlerException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; there is no cause.
	 */
	public SoapHandlerException(String message) {
		super(message);
	}
}
