/*
 * Decodes a sequence of four required time values (time, offset, delay and expiration), each a
 * nested sequence turned into an NtpTimeValue. An optional fifth element is a sequence of leap
 * events, kept as raw ASN.1 values. print renders the four times as labelled lines and, when there
 * are leap events, a nested braced list of them.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Vector;

public class NtpTimeExtension extends CertExtension {
	private NtpTimeValue ntpTime;
	private NtpTimeValue offset;
	private NtpTimeValue delay;
	private NtpTimeValue expiration;
	private Vector leapEvents;

	public NtpTimeExtension(Asn1ObjectIdentifier oid, boolean critical,
			Asn1Value v) throws ParseException {
		this.leapEvents = new Vector();
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		// Positions 0 to 3 are read unconditionally, so the value needs at least four elements.
		// Only position 4 is optional, and anything beyond it is ignored.
		Asn1Sequence seq = (Asn1Sequence) v;
		Asn1Sequence seq2 = (Asn1Sequence) seq.get(0);
		ntpTime = new NtpTimeValue(seq2);

		seq2 = (Asn1Sequence) seq.get(1);
		offset = new NtpTimeValue(seq2);
		seq2 = (Asn1Sequence) seq.get(2);

		delay = new NtpTimeValue(seq2);
		seq2 = (Asn1Sequence) seq.get(3);
		expiration = new NtpTimeValue(seq2);

		if (seq.size() > 4) {
			Asn1Sequence leapEventsSeq = (Asn1Sequence) seq.get(4);
			for (int i = 0; i < leapEventsSeq.size(); i++) {
				Asn1Value leapEvent = leapEventsSeq
						.get(i);
				leapEvents.add(leapEvent);
			}
		}
	}

	/**
	 * Returns a new identifier built from the NTP_TIME constant, not the oid field set in the
	 * constructor.
	 */
	@Override
	public Asn1ObjectIdentifier getOid() {
		return new Asn1ObjectIdentifier(
				Asn1ObjectIdentifier.NTP_TIME);
	}

	@Override
	public String print(String indent, boolean indentFirst)
			throws ParseException {
		final String subIndent = indent + "    ";

		StringBuffer sb = new StringBuffer();
		if (indentFirst) {
			sb.append(indent);
		}
		sb.append("{\n");
		sb.append(subIndent);
		sb.append("NTP time = ");
		String s = this.ntpTime.print(subIndent, false);
		sb.append(s + '\n');

		sb.append(subIndent);
		sb.append("offset = ");
		s = this.offset.print(subIndent, false);
		sb.append(s + '\n');

		sb.append(subIndent);
		sb.append("delay = ");
		s = this.delay.print(subIndent, false);
		sb.append(s + '\n');

		sb.append(subIndent);
		sb.append("expiration = ");
		s = this.expiration.print(subIndent, false);
		sb.append(s + '\n');

		// An absent or empty leap event list prints no section at all. Each event is printed with
		// indentFirst true, at the same indent as the heading.
		if (leapEvents.size() > 0) {
			sb.append(subIndent + "leap events\n" + subIndent + "{\n");
			for (int i = 0; i < leapEvents.size(); i++) {
				Asn1Value leapEvent = (Asn1Value) leapEvents.get(i);
				sb.append(leapEvent.print(subIndent, true) + "\n");
			}
			sb.append(subIndent + "}\n");
		}

		sb.append(indent + "}");
		return sb.toString();
	}
}
