/*
 * Encodes as universal tag 5 with zero contents octets, and always prints the word NULL.
 */
package welroren.secsignerext;

/**
 * The ASN.1 NULL value.
 */
public class DerNull extends Asn1Value {

	public DerNull() {
		tagNo = 5;
		setContents(new byte[0]);
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + "NULL";
	}
}
