package welroren.secsignersigg;

/**
 * Eine Karte, die bis zur ersten Benutzung durch eine Transport-PIN geschuetzt ist: der Benutzer
 * aendert die Transport-PIN und entsperrt dann die Karte.
 */
public interface TransportPinCard extends Card {
	/** @return ob die Karte noch durch die Transport-PIN geschuetzt ist. */
	boolean isTransportPinActive() throws CardException;

	/**
	 * This is the first step: it replaces the transport PIN with newPin, and only then does
	 * unlockTransportPin follow.
	 */
	void changeTransportPin(byte[] transportPin, byte[] newPin) throws CardException;

	/**
	 * Hebt den Transportschutz auf.
	 */
	void unlockTransportPin() throws CardException;
}
