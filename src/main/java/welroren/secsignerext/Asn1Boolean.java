/*
 * Holds BOOLEAN contents (tag 1); any nonzero first octet reads as true, and empty contents read
 * as false.
 */
package welroren.secsignerext;

/**
 * An ASN.1 BOOLEAN.
 */
public class Asn1Boolean extends Asn1Value {

	public Asn1Boolean(byte[] contents) {
		tagNo = 1;
		setContents(contents);
	}

	public Asn1Boolean(boolean value) {
		// True is encoded as 0xFF, as DER requires.
		this(new byte[] { value ? (byte) 0xFF : 0 });
	}

	public boolean getBoolean() {
		return contents.length > 0 && contents[0] != 0;
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + (getBoolean() ? "TRUE" : "FALSE");
	}
}
