package welroren.secsignersigg;

/**
 * Ein Fehler einer Karte (auch eines Software-Schluessels).
 */
public class CardException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message, never a cause.
	 */
	public CardException(String message) {
		super(message);
	}
}
