/*
 * Encoded by Asn1Value.writeTo under universal tag 30; print decodes the octets as UTF-16BE text.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * An ASN.1 BMPString (UTF-16BE).
 */
public class DerBmpString extends Asn1TextString {

	public DerBmpString(byte[] contents) {
		super(contents, 30, StandardCharsets.UTF_16BE);
	}
}
