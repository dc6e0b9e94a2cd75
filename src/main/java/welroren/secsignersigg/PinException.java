package welroren.secsignersigg;

/**
 * Eine PIN wurde abgelehnt oder gibt es nicht; mit den beiden Statusbytes der Karte (ISO 7816, z.B.
 * 0x63 0xC0 fuer eine falsche PIN, 0x6A 0x88 fuer eine fehlende).
 */
public class PinException extends CardException {
	private static final long serialVersionUID = 1L;

	/** Die Statusbytes als eine Zahl, z.B. 0x63C2. */
	private final int status;

	public PinException(int sw1, int sw2, String message) {
		super(String.format("%s (%02X %02X)", message, sw1, sw2));
		// Each byte must lie within 0 to 255, or their bits overlap. (106, 136) gives 0x6A88 and a
		// message ending "(6A 88)".
		status = sw1 << 8 | sw2;
	}

	/**
	 * @return die Statusbytes der Karte als eine Zahl (z.B. 0x63C2: noch zwei Versuche; 0x6983:
	 *         gesperrt).
	 */
	public int getStatus() {
		return status;
	}
}
