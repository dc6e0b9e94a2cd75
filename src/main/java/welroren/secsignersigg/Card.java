package welroren.secsignersigg;

import java.security.cert.X509Certificate;

/**
 * Eine Signaturkarte: ihre PIN, ihre Signiereinheiten mit ihren Zertifikaten, und das Signieren.
 */
public interface Card {
	CardInfo getInfo();

	/**
	 * Can throw, unlike isPinActive.
	 */
	boolean hasPin() throws CardException;

	boolean isPinActive();

	void activatePin() throws CardException;

	void deactivatePin() throws CardException;

	/**
	 * Setzt die PIN mit der PUK neu; mit einer leeren neuen PIN bleibt die PIN, und nur ihr
	 * Fehlbedienungszaehler wird zurueckgesetzt.
	 */
	void setPin(byte[] puk, byte[] newPin) throws CardException;

	void changePin(byte[] oldPin, byte[] newPin) throws CardException;

	/** @return die verbleibenden Versuche, oder -1, wenn unbekannt. */
	int getRetryCount();

	/** @return die hoechste Zahl der Versuche, oder -1, wenn unbekannt. */
	int getMaxRetries();

	SignatureUnit[] getSignUnits() throws CardException;

	/**
	 * Prueft die PIN und schaltet damit die Schluessel frei.
	 *
	 * @throws PinException wenn die PIN falsch ist.
	 */
	void verifyPin(byte[] pin) throws CardException;

	/**
	 * @return das Zertifikat der Einheit (bei manchen Karten erst nach der PIN lesbar).
	 */
	X509Certificate getCertificate(SignatureUnit unit) throws CardException;

	/**
	 * Signiert die Daten mit dem Schluessel der Einheit.
	 *
	 * @param algorithm der Signaturalgorithmus (JCA-Name, z.B. "SHA256withRSAandMGF1")
	 */
	byte[] sign(SignatureUnit unit, byte[] data, String algorithm) throws CardException;

	/**
	 * @return die Zertifikate der Karte (Signatur, Authentisierung, Verschluesselung, soweit sie
	 *         welche hat); hier die Zertifikate ihrer Signiereinheiten.
	 */
	default X509Certificate[] getCertificates() throws CardException {
		// One certificate per unit, in unit order. A null from getCertificate stays in the array,
		// and an exception for any unit fails the whole call.
		SignatureUnit[] units = getSignUnits();
		X509Certificate[] certificates = new X509Certificate[units.length];
		for (int i = 0; i < units.length; i++)
			certificates[i] = getCertificate(units[i]);
		return certificates;
	}
}
