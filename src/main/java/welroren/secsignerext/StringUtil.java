package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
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
			// Each separator splits alone, so "a,,b" with ',' gives "a", "", "b"; a trailing
			// separator gives a trailing "", and "" gives one empty part.
			if (new String(separators).indexOf(text.charAt(i)) >= 0) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * Removes the RFC 2253 escapes of a name value: a backslash before a special character, or
	 * a backslash and two hex digits for one character.
	 */
	public static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// A backslash at the end is kept; "\41" becomes 'A' and "\," becomes ','.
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

	/**
	 * @return the string without leading and trailing white space, null for null.
	 */
	public static String trim(String text) {
		return null == text ? null : text.trim();
	}

	/**
	 * Decodes the percent escapes (%XX, the bytes of UTF-8) of a string; every other character,
	 * '+' too, stays as it is, so that Base64 passes unchanged.
	 */
	public static String decode(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int plain = 0;
		// A '%' in the last two places cannot start an escape and stays, e.g. "a%2" is unchanged.
		for (int i = 0; i + 2 < text.length(); i++) {
			if (text.charAt(i) == '%' && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
				bytes.writeBytes(text.substring(plain, i).getBytes(StandardCharsets.UTF_8));
				// Bytes are collected and decoded together, so "%C3%A9" becomes one character, é.
				bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
				plain = i + 1;
			}
		}
		bytes.writeBytes(text.substring(plain).getBytes(StandardCharsets.UTF_8));
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * @return whether the data are text: valid UTF-8 without control characters other than
	 *         tab, line feed, form feed and carriage return.
	 */
	public static boolean isText(byte[] data) {
		String text;
		try {
			// A decoder from newDecoder reports malformed input instead of replacing it, so
			// invalid UTF-8 gives false; an empty array gives true.
			text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		}
		catch (CharacterCodingException e) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// isISOControl covers 0x00-0x1F and 0x7F-0x9F.
			if (Character.isISOControl(ch) && "\t\n\f\r".indexOf(ch) < 0)
				return false;
		}
		return true;
	}
}
