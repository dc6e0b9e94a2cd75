package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtil {
	/**
	 * Splits a string at each of the given separators.
	 *
	 * @return the parts, or null if the string is null.
	 */
	public static String[] split(String text, char[] separators) {
		if (null == text)
			return null;
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (new String(separators).indexOf(text.charAt(i)) >= 0) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * @return the string without leading and trailing white space, null for null.
	 */
	public static String trim(String text) {
		return null == text ? null : text.trim();
	}
}
