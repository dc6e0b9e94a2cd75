package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An ASN.1 ENUMERATED value, printed as its number.
 */
public class Asn1Enumerated extends Asn1Value {

	public Asn1Enumerated(byte[] contents) {
		tagNo = 10;
		setContents(contents);
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		// Contents are read as signed two's complement; empty contents make BigInteger throw.
		return (indentFirst ? indent : "") + new BigInteger(contents);
	}
}
