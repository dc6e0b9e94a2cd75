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
	/**
	 * Removes the RFC 2253 escapes of a name value: a backslash before a special character, or
	 * a backslash and two hex digits for one character.
	 */
	public static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' && i + 1 < text.length()) {
				if (i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
						&& Character.digit(text.charAt(i + 2), 16) >= 0) {
					ch = (char) Integer.parseInt(text.substring(i + 1, i + 3), 16);
					i += 2;
				} else {
					ch = text.charAt(++i);
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	public static String trim(String text) {
		return null == text ? null : text.trim();
	}
}
