package welroren.secsignerext;

/**
 * A failed encryption or decryption.
 */
public class CryptoException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances readable across builds.
	 */
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}
}
