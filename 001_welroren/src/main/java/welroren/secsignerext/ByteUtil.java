package welroren.secsignerext;

import java.util.Arrays;

/**
 * Comparisons of byte arrays.
 */
public class ByteUtil {
	public static boolean areEqual(byte[] first, byte[] second) {
		return Arrays.equals(first, second);
	}

	/**
	 * Compares two byte arrays lexicographically.
	 *
	 * @param signed whether the bytes are compared as signed values
	 * @return a negative number, zero or a positive number as the first is less than, equal to or greater than the second.
	 */
	public static int compare(byte[] first, byte[] second, boolean signed) {
		return signed ? Arrays.compare(first, second) : Arrays.compareUnsigned(first, second);
	}
}
