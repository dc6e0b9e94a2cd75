package welroren.secsignerext;

/**
 * A failure while reading, writing or answering a request.
 */
public class StatusException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; there is no cause.
	 */
	public StatusException(String message) {
		super(message);
	}
}
