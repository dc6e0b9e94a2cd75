/*
 * Reads the status of a decoded PKIStatusInfo sequence as an int and sorts its optional elements
 * by type in the constructor. getEncoded returns the kept sequence's own encoding, and print lists
 * the status, each status text and the failInfo bits.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * The status of a time stamp response (RFC 3161, from RFC 4210):
 * PKIStatusInfo ::= SEQUENCE { status INTEGER, statusString PKIFreeText OPTIONAL,
 * failInfo BIT STRING OPTIONAL }.
 */
public class PKIStatusInfo extends Asn1Value {
	private final Asn1Sequence sequence;
	private final int status;
	private Asn1Sequence statusString;
	private Asn1BitString failInfo;

	public PKIStatusInfo(Asn1Sequence sequence) throws ParseException {
		this.sequence = sequence;
		// intValue keeps only the low 32 bits, so a status too large for an int would print as a
		// different number.
		this.status = ((ASN1Integer) sequence.get(0)).getBigInteger().intValue();
		// The optional elements are told apart by type, not position: a sequence is taken as
		// statusString, and any other element is cast to the failInfo bit string. If two elements
		// of one kind appear, the later one wins.
		for (int i = 1; i < sequence.size(); i++) {
			if (sequence.get(i) instanceof Asn1Sequence)
				statusString = (Asn1Sequence) sequence.get(i);
			else
				failInfo = (Asn1BitString) sequence.get(i);
		}
	}

	@Override
	public byte[] getEncoded() {
		return sequence.getEncoded();
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		String ind1 = indent + "    ";
		StringBuffer buffer = new StringBuffer();
		if (indentFirst)
			buffer.append(indent);
		buffer.append("{\n" + ind1 + "status = " + status + '\n');
		// A missing statusString stops the loop before its first step.
		for (int i = 0; null != statusString && i < statusString.size(); i++)
			buffer.append(ind1 + "statusString = " + statusString.get(i) + '\n');
		if (null != failInfo)
			buffer.append(ind1 + "failInfo = " + failInfo.print("", false) + '\n');
		buffer.append(indent + "}");
		return buffer.toString();
	}
}
