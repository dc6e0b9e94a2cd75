package welroren.secsignerext;

import java.util.HexFormat;

/**
 * Hexadecimal representations of bytes.
 */
public class HexUtil {
	/**
	 * @return the bytes as upper case hex digits without separator.
	 */
	public static String toHex(byte[] bytes) {
		return HexFormat.of().withUpperCase().formatHex(bytes);
	}

	/**
	 * @return the bytes as hex digits, each byte followed by the separator.
	 */
	public static String toHexString(byte[] bytes, char separator) {
		// HexFormat puts the separator between bytes, not after the last one: {0x0A, 0xFF} with '
		// ' gives "0A FF".
		return HexFormat.ofDelimiter(String.valueOf(separator)).withUpperCase().formatHex(bytes);
	}

	/**
	 * @return the bytes as hex lines of 16 bytes each.
	 */
	public static String toHexDump(byte[] bytes) {
		StringBuilder dump = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 16) {
			// The offset has at least four hex digits, so the second line starts "0010: ". Empty
			// input gives an empty string.
			dump.append(String.format("%04X: ", i));
			dump.append(toHexString(java.util.Arrays.copyOfRange(bytes, i, Math.min(i + 16, bytes.length)), ' '));
			dump.append('\n');
		}
		return dump.toString();
	}
}
