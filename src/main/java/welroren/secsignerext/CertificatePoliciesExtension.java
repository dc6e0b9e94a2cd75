/*
 * Keeps a certificate policies value as a sequence and prints it by delegating to that sequence.
 * While constructing, it checks that each entry is a sequence starting with a policy OID, and that
 * any qualifier list holds sequences starting with an OID.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class CertificatePoliciesExtension extends CertExtension {

	private Asn1Sequence seq;
	private boolean hasAnyPolicy = false;

	public CertificatePoliciesExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		this.seq = (Asn1Sequence) v;

		// A malformed entry fails with ClassCastException; when reached through parse, a
		// non-critical extension then becomes an UnparsedExtension.
		for (int i=0; i<this.seq.size(); i++) {
			Asn1Sequence policyInfoSeq = (Asn1Sequence) this.seq.get(i);
			Asn1ObjectIdentifier cp = (Asn1ObjectIdentifier) policyInfoSeq.get(0);

			if (cp.matches(Asn1ObjectIdentifier.ANY_POLICY)) this.hasAnyPolicy |= true;

			// Qualifiers are optional, so a one-element PolicyInformation skips the qualifier
			// check.
			if (policyInfoSeq.size() > 1) {
				Asn1Sequence policyQualifiersInfoSeq = (Asn1Sequence) policyInfoSeq.get(1);

				for (int j=0; j<policyQualifiersInfoSeq.size(); j++) {
					Asn1Sequence sq = (Asn1Sequence) policyQualifiersInfoSeq.get(j);

					Asn1ObjectIdentifier cpqId = (Asn1ObjectIdentifier) sq.get(0);
				}
			}
		}		
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		return seq.print(indent, indentFirst);
	}
}
