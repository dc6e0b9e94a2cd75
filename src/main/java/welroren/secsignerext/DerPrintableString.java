/*
 * Encoded under universal tag 19; print and toString decode the contents octets as US-ASCII.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 PrintableString.
 */
public class DerPrintableString extends Asn1TextString {

	public DerPrintableString(byte[] contents) {
		super(contents, 19, StandardCharsets.US_ASCII);
	}
}
