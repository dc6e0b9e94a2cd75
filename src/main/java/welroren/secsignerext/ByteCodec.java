package welroren.secsignerext;

import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public class ByteCodec {
	/**
	 * @param lineBreaks whether the output is wrapped into lines of 76 characters
	 * @param urlSafe whether the URL and file name safe alphabet is used
	 * @return the Base64 characters as ASCII bytes.
	 */
	public static byte[] encodeBase64(byte[] data, boolean lineBreaks, boolean urlSafe) {
		// urlSafe wins over lineBreaks, so URL-safe output is never wrapped; the URL encoder still
		// pads with '='.
		if (urlSafe)
			return Base64.getUrlEncoder().encode(data);
		return lineBreaks ? Base64.getMimeEncoder().encode(data) : Base64.getEncoder().encode(data);
	}

	/**
	 * Decodes Base64, also when it is wrapped into lines.
	 */
	public static byte[] decodeBase64(String text) {
		// The MIME decoder skips line separators and any other character outside the Base64
		// alphabet, but throws IllegalArgumentException on bad padding.
		return Base64.getMimeDecoder().decode(text);
	}
}
