package welroren.secsignerext;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts that the program shows, by their number, from the UTF-8 catalogue
 * {@code welroren/secsignerext/messages.properties}.
 */
public class MessageResources {
	/**
	 * Loaded once at class initialisation; if the bundle is missing the class fails to initialise
	 * and no text is available.
	 */
	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("welroren.secsignerext.messages");

	/**
	 * @return the text with the given number; the number itself when the catalogue has none.
	 */
	public static String getText(int id) {
		try {
			return TEXTS.getString(String.valueOf(id));
		}
		catch (MissingResourceException e) {
			Log.warn("No text with the number " + id + " in the catalogue.");
			return String.valueOf(id);
		}
	}

	/**
	 * @return the text with the given number, its placeholders {0}, {1}, ... filled with the arguments.
	 */
	public static String format(int id, Object... arguments) {
		// MessageFormat treats a single quote as an escape, so catalogue texts need '' for a
		// literal quote.
		return MessageFormat.format(getText(id), arguments);
	}
}
