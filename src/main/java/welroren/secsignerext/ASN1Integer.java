/*
 * Holds the contents of an INTEGER (universal tag 2) and prints its decimal value.
 */
package welroren.secsignerext;

import java.math.BigInteger;

/**
 * An ASN.1 INTEGER.
 */
public class ASN1Integer extends Asn1Value {

	public ASN1Integer(byte[] contents) {
		tagNo = 2;
		setContents(contents);
	}

	public BigInteger getBigInteger() {
		// Read as signed two's complement, so contents 0xFF give -1.
		return new BigInteger(contents);
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + getBigInteger();
	}
}
