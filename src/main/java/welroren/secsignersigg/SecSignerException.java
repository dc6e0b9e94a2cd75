package welroren.secsignersigg;

/**
 * A failure of the signer, with a status code that callers can pass on (-1 when none is given).
 */
public class SecSignerException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int status;

	public SecSignerException(String message) {
		// Without a given status the code is -1, the same as an explicit -1.
		this(-1, message);
	}

	public SecSignerException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
