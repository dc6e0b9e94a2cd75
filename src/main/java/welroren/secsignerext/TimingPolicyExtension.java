/*
 * Decodes a timing policy: a leading sequence of policy identifiers, then optional context-tagged
 * entries, [0] for maximum offset and [1] for maximum delay. Each tagged entry explicitly wraps a
 * sequence that becomes an NtpTimeValue. print lists the policy identifiers in a nested block,
 * then whichever limits were present.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Vector;

public class TimingPolicyExtension extends CertExtension {
	private Vector policyIds;
	private NtpTimeValue maxOffset;
	private NtpTimeValue maxDelay;

	public TimingPolicyExtension(Asn1ObjectIdentifier oid, boolean critical,
			Asn1Value v) throws ParseException {
		this.policyIds = new Vector();
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		Asn1Sequence seq = (Asn1Sequence) v;

		Asn1Sequence policySeq = (Asn1Sequence) seq.get(0);
		for (int i = 0; i < policySeq.size(); i++) {
			Asn1Value policyId = policySeq
					.get(i);
			policyIds.add(policyId);
		}
		// Tagged entries may come in any order, and a repeated tag overwrites the earlier value.
		// Any tag other than 0 or 1 ends decoding with ParseException.
		for (int i = 1; i < seq.size(); i++) {
			Asn1TaggedObject taggedObj = (Asn1TaggedObject) seq
					.get(i);
			int tag = taggedObj.getTagNumber();
			Asn1Sequence valSeq;
			switch (tag) {
			case 0:
				valSeq = (Asn1Sequence) taggedObj.getExplicitObject();
				maxOffset = new NtpTimeValue(valSeq);
				break;
			case 1:
				valSeq = (Asn1Sequence) taggedObj.getExplicitObject();
				maxDelay = new NtpTimeValue(valSeq);
				break;

			default:
				throw new ParseException("unknown tag in timing policy: " + tag,
						0);
			}
		}

	}

	/**
	 * Returns a fresh identifier built from the TIMING_POLICY constant instead of the oid field.
	 */
	@Override
	public Asn1ObjectIdentifier getOid() {
		return new Asn1ObjectIdentifier(
				Asn1ObjectIdentifier.TIMING_POLICY);
	}

	@Override
	public String print(String indent, boolean indentFirst)
			throws ParseException {
		final String subIndent = indent + "    ";
		// Policy identifiers sit one level deeper than the labels, so with indent "" they start
		// after eight spaces.
		final String subIndent2 = subIndent + "    ";

		StringBuffer sb = new StringBuffer();
		if (indentFirst) {
			sb.append(indent);
		}
		sb.append("{\n");
		sb.append(subIndent + "policy IDs\n" + subIndent + "{\n");

		for (int i = 0; i < this.policyIds.size(); i++) {
			Asn1Value id = (Asn1Value) policyIds.get(i);
			sb.append(id.print(subIndent2, true) + "\n");
		}
		sb.append(subIndent + "}\n");

		// An absent limit stays null and is left out of the output.
		if (null != maxOffset) {
			sb.append(subIndent);
			sb.append("max offset = ");
			String s = this.maxOffset.print(subIndent, false);
			sb.append(s + '\n');
		}
		if (null != maxDelay) {
			sb.append(subIndent);
			sb.append("max delay = ");
			String s = this.maxDelay.print(subIndent, false);
			sb.append(s + '\n');
		}
		sb.append(indent + "}");
		return sb.toString();
	}
}
