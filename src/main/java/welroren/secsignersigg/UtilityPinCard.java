package welroren.secsignersigg;

/**
 * Eine Karte mit einer zweiten PIN neben ihrer eigenen (z.B. fuer die Authentisierung).
 */
public interface UtilityPinCard extends Card {
	String getUtilityPinName();

	boolean isUtilityPinBlocked() throws CardException;

	boolean isUtilityPinLocked() throws CardException;

	/**
	 * Declares no CardException, unlike the other state queries.
	 */
	boolean isUtilityPinActive();

	void enableUtilityPin() throws CardException;

	void disableUtilityPin() throws CardException;

	/**
	 * Setzt die PIN mit der PUK neu.
	 */
	void unblockUtilityPin(byte[] puk, byte[] newPin) throws CardException;

	/**
	 * Needs the current PIN. A blocked PIN is reset with unblockUtilityPin and the PUK instead.
	 */
	void changeUtilityPin(byte[] oldPin, byte[] newPin) throws CardException;

	/** @return die verbleibenden Versuche, oder -1, wenn unbekannt. */
	int getUtilityPinRetryCount();

	/** @return die hoechste Zahl der Versuche, oder -1, wenn unbekannt. */
	int getUtilityPinMaxRetries();
}
