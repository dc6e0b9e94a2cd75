/*
 * Decodes a version extension whose value is a sequence of a version string and a flag bit string.
 * It stores the string and five named bits, then prints a braced block with the version line
 * followed by one line for each flag that is set.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class EntrustVersionExtension extends CertExtension {

	private String entrustVersion;
	private boolean keyUpdateAllowed;
	private boolean pkixCertificate;
	private boolean enterpriseCategory;
	private boolean webCategory;
	private boolean setCategory;

	public EntrustVersionExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		Asn1Sequence seq = (Asn1Sequence) v;
		// The first element is turned into text through toString, whatever its ASN.1 type.
		this.entrustVersion = seq.get(0).toString();
		Asn1BitString bitString = (Asn1BitString) seq.get(1);
		// Bits 0, 2, 3, 4 and 5 are read; bit 1 and any bit above 5 are not looked at. For
		// example, a bit string with bits 0 and 4 set yields key update allowed and web category.
		this.keyUpdateAllowed = bitString.isBitSet(0);
		this.pkixCertificate = bitString.isBitSet(2);
		this.enterpriseCategory = bitString.isBitSet(3);
		this.webCategory = bitString.isBitSet(4);
		this.setCategory = bitString.isBitSet(5);
	}

	@Override
	public String print(String indent, boolean indentFirst)
			throws ParseException {
		StringBuffer sb = new StringBuffer();
		String subIndent = indent + "    ";
        if (indentFirst) {
            sb.append(indent);
        }
        sb.append("{\n");
        sb.append(subIndent);
        sb.append("Entrust version = ");
        sb.append(this.entrustVersion);
        sb.append('\n');
        // A false flag prints nothing, so a value with no bits set yields only the version line
        // between the braces.
        if (this.keyUpdateAllowed) {
            sb.append(subIndent);
            sb.append("Key update allowed");
            sb.append('\n');
        }
        if (this.pkixCertificate) {
            sb.append(subIndent);
            sb.append("PKIX certificate");
            sb.append('\n');
        }
        if (this.enterpriseCategory) {
            sb.append(subIndent);
            sb.append("Enterprise category");
            sb.append('\n');
        }
        if (this.webCategory) {
            sb.append(subIndent);
            sb.append("Web category");
            sb.append('\n');
        }
        if (this.setCategory) {
            sb.append(subIndent);
            sb.append("SET Category");
            sb.append('\n');
        }

        sb.append(indent + "}");
        return sb.toString();
	}
}
