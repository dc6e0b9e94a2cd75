/*
 * Reads a sequence of qualified certificate type OIDs into three flags and prints them as one
 * sentence naming the uses the certificate is for.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class QualifiedStatementsExtension extends CertExtension {
	private boolean electronicSignature;
	private boolean electronicSeal;
	private boolean webAuthentication;

	public QualifiedStatementsExtension(Asn1ObjectIdentifier oid,
			boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		Asn1Sequence seq = (Asn1Sequence) v;

		// Unrecognised OIDs are skipped. A non-OID element raises ClassCastException.
		for (int i = 0; i < seq.size(); i++) {
			Asn1ObjectIdentifier value = (Asn1ObjectIdentifier) seq.get(i);
			if (value.matches(Asn1ObjectIdentifier.QC_TYPE_ESIGN)) {
				this.electronicSignature = true;
			} else if (value.matches(Asn1ObjectIdentifier.QC_TYPE_ESEAL)) {
				this.electronicSeal = true;
			} else if (value.matches(Asn1ObjectIdentifier.QC_TYPE_WEB)) {
				this.webAuthentication = true;
			}
		}
	}

	@Override
	public String print(String indent, boolean indentFirst)
			throws ParseException {
		StringBuffer sb = new StringBuffer();
		if (indentFirst) {
			sb.append(indent);
		}
		// Each set flag adds its phrase with a trailing space and no comma. With the signature and
		// web flags set, the output reads "Certificate for electronic signatures website
		// authentication" followed by the fixed regulation reference; with no flag set, the
		// regulation text follows "Certificate for" directly.
		sb.append("Certificate for ");
		if (this.electronicSignature) {
			sb.append("electronic signatures ");
		}
		if (this.electronicSeal) {
			sb.append("electronic seals ");
		}
		if (this.webAuthentication) {
			sb.append("website authentication ");
		}
		sb.append("as defined in Regulation (EU) No 910/2014");

		return sb.toString();
	}
}
