package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 TeletexString (T61String), read as ISO-8859-1.
 */
public class DerTeletexString extends Asn1TextString {

	public DerTeletexString(byte[] contents) {
		// Tag 20; ISO-8859-1 maps every byte to one character, so decoding never fails.
		super(contents, 20, StandardCharsets.ISO_8859_1);
	}
}
