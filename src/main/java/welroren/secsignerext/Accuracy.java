/*
 * Decodes an RFC 3161 Accuracy sequence into seconds, milliseconds and microseconds for printing,
 * while encoding is handed to the parsed sequence.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * The accuracy of a time stamp's genTime (RFC 3161):
 * Accuracy ::= SEQUENCE { seconds INTEGER OPTIONAL, millis [0] INTEGER OPTIONAL,
 * micros [1] INTEGER OPTIONAL }.
 */
public class Accuracy extends Asn1Value {
	private final Asn1Sequence sequence;
	private int seconds;
	private int millis;
	private int micros;

	public Accuracy(Asn1Sequence sequence) throws ParseException {
		this.sequence = sequence;
		// An untagged INTEGER is the seconds, tag [0] the millis and any other tag the micros; a
		// field that is absent stays 0.
		for (int i = 0; i < sequence.size(); i++) {
			Asn1Value value = sequence.get(i);
			if (value instanceof ASN1Integer) {
				seconds = ((ASN1Integer) value).getBigInteger().intValue();
			} else {
				Asn1TaggedObject tagged = (Asn1TaggedObject) value;
				// The implicitly tagged contents are read again under universal tag 2, the INTEGER
				// tag.
				int number = ((ASN1Integer) tagged.getImplicitObject(2)).getBigInteger().intValue();
				if (0 == tagged.getTagNumber())
					millis = number;
				else
					micros = number;
			}
		}
	}

	@Override
	public byte[] getEncoded() {
		return sequence.getEncoded();
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + seconds + " s " + millis + " ms " + micros + " µs";
	}
}
