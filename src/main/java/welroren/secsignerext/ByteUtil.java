package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Comparisons and conversions of byte arrays.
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
		// Signed and unsigned differ on bytes from 0x80 up: signed, 0x80 (-128) sorts below 0x7F;
		// unsigned, it sorts above. A shorter array that is a prefix of the other sorts first.
		return signed ? Arrays.compare(first, second) : Arrays.compareUnsigned(first, second);
	}

	/**
	 * @return a new array with the bytes in reverse order (big-endian to little-endian and back).
	 */
	public static byte[] reverseBytes(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			reversed[i] = bytes[bytes.length - 1 - i];
		return reversed;
	}

	/**
	 * Encodes an RSA public key as the CryptoAPI public key (RSAPUBKEY: magic "RSA1", bit length,
	 * public exponent, then the modulus, all little-endian) in reversed byte order, i.e. modulus,
	 * exponent (4 bytes), bit length (4 bytes) and "1ASR", each big-endian; reversed, it is the
	 * blob a Windows CSP hands out.
	 *
	 * @param modulus the modulus (positive)
	 * @param exponent the public exponent, at most 32 bits
	 */
	public static byte[] encodeRsaKey(BigInteger modulus, BigInteger exponent) {
		int bitLength = modulus.bitLength();
		// toByteArray is two's complement and may start with an extra 0x00 byte. A 2048-bit
		// modulus gives 257 bytes, and the copy below starts at offset 1.
		byte[] unsigned = modulus.toByteArray();
		// Rounds up to whole bytes: 2047 bits give 256 bytes, and so do 2048.
		int modulusLength = (bitLength + 7) / 8;
		// 12 extra bytes: 4 for the exponent, 4 for the bit length and 4 for the magic.
		ByteBuffer key = ByteBuffer.allocate(modulusLength + 12);
		key.put(unsigned, unsigned.length - modulusLength, modulusLength);
		// ByteBuffer writes big-endian by default, so 65537 is 00 01 00 01 and 2048 bits is 00 00
		// 08 00. intValueExact throws ArithmeticException when the exponent does not fit in an
		// int.
		key.putInt(exponent.intValueExact()).putInt(bitLength);
		key.put("1ASR".getBytes(StandardCharsets.US_ASCII)); // "RSA1" reversed
		return key.array();
	}
}
