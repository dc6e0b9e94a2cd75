package welroren.secsignersigg;

/**
 * Eine Karte mit einer eigenen PIN fuer ihren Entschluesselungsschluessel.
 */
public interface DecryptionPinCard extends Card {
	String getDecryptionPinName();

	boolean isDecryptionPinBlocked() throws CardException;

	boolean isDecryptionPinLocked() throws CardException;

	/**
	 * Unlike the blocked and locked checks, this declares no CardException.
	 */
	boolean isDecryptionPinActive();

	void enableDecryptionPin() throws CardException;

	void disableDecryptionPin() throws CardException;

	/**
	 * Setzt die PIN mit der PUK neu.
	 */
	void unblockDecryptionPin(byte[] puk, byte[] newPin) throws CardException;

	/**
	 * Needs the current PIN; unblockDecryptionPin takes the PUK instead.
	 */
	void changeDecryptionPin(byte[] oldPin, byte[] newPin) throws CardException;

	/** @return die verbleibenden Versuche, oder -1, wenn unbekannt. */
	int getDecryptionPinRetryCount();

	/** @return die hoechste Zahl der Versuche, oder -1, wenn unbekannt. */
	int getDecryptionPinMaxRetries();
}
