package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 IA5String, or one of the other single-byte strings read the same way (NumericString,
 * VisibleString, GeneralString); the tag is kept for re-encoding.
 */
public class Asn1IA5String extends Asn1TextString {

	public Asn1IA5String(byte[] contents, byte universalTag) {
		// ISO-8859-1 maps each byte to one char, so any octets decode without error and encode
		// back unchanged.
		super(contents, universalTag, StandardCharsets.ISO_8859_1);
	}
}
