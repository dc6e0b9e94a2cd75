/*
 * Wraps a decoded MessageImprint sequence and reads its hash algorithm from element 0 and its hash
 * bytes from element 1 in the constructor, so a malformed sequence fails when the object is built.
 * getEncoded returns the encoding of the kept sequence instead of building new bytes, and print
 * shows the algorithm and the hash as upper-case hex.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * The message imprint of a time stamp (RFC 3161):
 * MessageImprint ::= SEQUENCE { hashAlgorithm AlgorithmIdentifier, hashedMessage OCTET STRING }.
 */
public class MessageImprint extends Asn1Value {
	private final Asn1Sequence sequence;
	private final AlgorithmIdentifier hashAlgorithm;
	private final byte[] hashedMessage;

	public MessageImprint(Asn1Sequence sequence) throws ParseException {
		this.sequence = sequence;
		this.hashAlgorithm = new AlgorithmIdentifier((Asn1Sequence) sequence.get(0));
		try {
			// An IOException from reading the octets becomes a ParseException at offset 0, so
			// callers handle one checked exception type.
			this.hashedMessage = ((Asn1OctetString) sequence.get(1)).getOctets();
		} catch (IOException e) {
			throw new ParseException("Cannot read hashed message: " + e.getMessage(), 0);
		}
	}

	public byte[] getHashedMessage() {
		return hashedMessage;
	}

	@Override
	public byte[] getEncoded() {
		return sequence.getEncoded();
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		String ind1 = indent + "    ";
		return (indentFirst ? indent : "") + "{\n"
				+ ind1 + "hashAlgorithm = " + hashAlgorithm.getAlgorithm() + '\n'
				+ ind1 + "hashedMessage = " + HexUtil.toHex(hashedMessage) + '\n'
				+ indent + "}";
	}
}
