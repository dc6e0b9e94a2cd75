package welroren.secsignerext;

import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The PKCS#1 DigestInfo of a hash value: DigestInfo ::= SEQUENCE { digestAlgorithm
 * AlgorithmIdentifier, digest OCTET STRING }, DER encoded, as an RSA key signs it
 * (RFC 8017, 9.2). The encodings before the hash value are those of RFC 8017, 9.2, note 1.
 */
public class DigestInfoEncoder {
	private static final HexFormat HEX = HexFormat.of();
	/**
	 * Each prefix holds the DER of the SEQUENCE header, the AlgorithmIdentifier and the OCTET
	 * STRING header, and its last byte is the hash length. For SHA-256, 19 prefix bytes plus 32
	 * hash bytes give 51 bytes. The outer length 0x31 = 49 counts all but the first two of them.
	 */
	private static final byte[] MD5 = HEX.parseHex("3020300c06082a864886f70d020505000410");
	private static final byte[] SHA1 = HEX.parseHex("3021300906052b0e03021a05000414");
	private static final byte[] SHA224 = HEX.parseHex("302d300d06096086480165030402040500041c");
	private static final byte[] SHA256 = HEX.parseHex("3031300d060960864801650304020105000420");
	private static final byte[] SHA384 = HEX.parseHex("3041300d060960864801650304020205000430");
	private static final byte[] SHA512 = HEX.parseHex("3051300d060960864801650304020305000440");

	/**
	 * @param hash a SHA-1 hash value (20 bytes)
	 * @return its DigestInfo.
	 */
	public static byte[] encodeSha1(byte[] hash) {
		// The length is not checked here. The prefix declares 20 bytes (0x14), so the caller must
		// pass exactly that many.
		return encode(SHA1, hash);
	}

	/**
	 * @param hash a hash value whose length names its algorithm: 16 bytes MD5, 20 SHA-1, 28
	 *            SHA-224, 32 SHA-256, 48 SHA-384, 64 SHA-512
	 * @return its DigestInfo.
	 * @throws NoSuchAlgorithmException for any other length.
	 */
	public static byte[] encodeDigest(byte[] hash) throws NoSuchAlgorithmException {
		// No two listed lengths are the same, so the length alone picks the prefix.
		switch (hash.length) {
		case 16:
			return encode(MD5, hash);
		case 20:
			return encode(SHA1, hash);
		case 28:
			return encode(SHA224, hash);
		case 32:
			return encode(SHA256, hash);
		case 48:
			return encode(SHA384, hash);
		case 64:
			return encode(SHA512, hash);
		default:
			throw new NoSuchAlgorithmException("No hash algorithm has " + hash.length + " bytes");
		}
	}

	private static byte[] encode(byte[] prefix, byte[] hash) {
		byte[] digestInfo = new byte[prefix.length + hash.length];
		System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
		System.arraycopy(hash, 0, digestInfo, prefix.length, hash.length);
		return digestInfo;
	}
}
