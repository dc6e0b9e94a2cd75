package welroren.secsignersigg;

/**
 * Eine Pruefung (Kette, Zeitstempel, OCSP) ist fehlgeschlagen; der Fehlercode 308 heisst: das
 * Zertifikat ist gesperrt.
 */
public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Der Fehlercode eines gesperrten Zertifikats. */
	public static final int REVOKED = 308;

	private final int errorCode;

	public ValidationException(String message) {
		// Code 0 means no specific error. Of the codes defined here, only REVOKED (308) has a
		// meaning.
		this(0, message);
	}

	public ValidationException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
