package welroren.secsignerext;

import java.util.Arrays;

/**
 * An ASN.1 BIT STRING. The first contents octet is the number of unused bits in the last octet.
 */
public class Asn1BitString extends Asn1Value {

	public Asn1BitString(byte[] contents) {
		tagNo = 3;
		setContents(contents);
	}

	/**
	 * Returns the data octets, without the unused-bits octet.
	 */
	public byte[] getBytes() {
		// Needs at least the unused-bits octet; empty contents make copyOfRange throw.
		return Arrays.copyOfRange(contents, 1, contents.length);
	}

	/**
	 * Tells whether the bit is set; bit 0 is the most significant bit of the first data octet.
	 */
	public boolean isBitSet(int bit) {
		int index = 1 + bit / 8;
		// Bits past the data read as unset. The unused-bits count is not checked. Example: bit 9
		// reads octet 2 with mask 0x40.
		return index < contents.length && (contents[index] & (0x80 >> (bit % 8))) != 0;
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + HexUtil.toHex(getBytes());
	}
}
