package welroren.secsignerext;

/**
 * The text content of a {@link SoapElement}.
 */
public class SoapValue {
	private final String text;
	/**
	 * When false, the text is written verbatim, so it must be well-formed XML by itself.
	 */
	private final boolean escaped;

	/**
	 * @param text the text
	 * @param escaped true if the XML special characters of the text are escaped when it is
	 *            written; false if the text is already XML and is written as it is
	 */
	public SoapValue(String text, boolean escaped) {
		this.text = text;
		this.escaped = escaped;
	}

	/**
	 * A text that is escaped when it is written.
	 */
	public SoapValue(String text) {
		this(text, true);
	}

	public String getText() {
		return text;
	}

	boolean isEscaped() {
		return escaped;
	}
}
