/*
 * Wraps an extension whose value is one ASN.1 BOOLEAN, read once in the constructor, and prints it
 * as the bare word true or false.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class BooleanExtension extends CertExtension {

	private boolean flag;

	public BooleanExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = v;
		// Any other value type raises ClassCastException; when reached through
		// CertExtension.parse, a non-critical extension then falls back to UnparsedExtension.
		flag = ((Asn1Boolean) v).getBoolean();
	}

	@Override
	public Asn1ObjectIdentifier getOid() {
		return this.oid;
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		StringBuffer sb = new StringBuffer();
        if (indentFirst) {
            sb.append(indent);
        }
        sb.append(this.flag);
        return sb.toString();
	}
}
