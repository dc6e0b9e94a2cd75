/*
 * Reads a sequence of pairs of object identifiers, which create uses for policy mappings. The
 * constructor flattens each pair into a "name = value" string, and print emits those strings one
 * per line, in encoded order, inside braces.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Vector;

public class NameValueListExtension extends CertExtension {

	/**
	 * Holds only Strings built in the constructor; print casts each element back to String.
	 */
	Vector entries = new Vector();

	public NameValueListExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		Asn1Sequence seq = (Asn1Sequence) v;

		for (int i=0; i<seq.size(); i++) {
			Asn1Sequence seq2 = (Asn1Sequence) seq.get(i);

			Asn1ObjectIdentifier name = (Asn1ObjectIdentifier) seq2.get(0);
			// Both elements must be object identifiers, or the cast raises ClassCastException.
			Asn1ObjectIdentifier value = (Asn1ObjectIdentifier) seq2.get(1);

 			entries.add(name.toString() + " = " + value.toString());
		}
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
        final String subIndent = indent + "    ";

        StringBuffer sb = new StringBuffer();
        if (indentFirst) {
            sb.append(indent);
        }
        sb.append("{\n");

	for (Iterator i = entries.iterator(); i.hasNext(); ) {
			String e = (String) i.next();
            sb.append(subIndent);
        	sb.append(e + '\n');
        }

        sb.append(indent + "}");
        return sb.toString();
	}
}
