/*
 * Pulls the key identifier out of an authority key identifier value and prints it as a single
 * keyIdentifier line inside braces.
 */
package welroren.secsignerext;

import java.text.ParseException;

/**
 * The value is the AuthorityKeyIdentifier SEQUENCE; only its leading [0] keyIdentifier is read,
 * and without one the constructor throws.
 */
public class AuthorityKeyIdentifierExtension extends CertExtension {
	private Asn1OctetString keyIdentifier;

	public AuthorityKeyIdentifierExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
        this.critical = critical;
        this.value = v;

        this.keyIdentifier = (Asn1OctetString) ((Asn1TaggedObject) ((Asn1Sequence) v).get(0)).getImplicitObject(4);
       
	}

	@Override
	public String print(String indent,boolean indentFirst)
	throws ParseException {
		 final String subIndent = indent + "    ";
		 // Sixteen spaces past subIndent; with indent "" this hands twenty spaces to the octet
		 // string printer as its indent.
		 final String subIndent2 = subIndent + "                ";

		 StringBuffer sb = new StringBuffer();
	     if (indentFirst) {
	            sb.append(indent);
	     }
	     sb.append("{\n");
     
         sb.append(subIndent + "keyIdentifier = ");
         final String keyIdAsn = keyIdentifier.print(subIndent2, false);
         sb.append(keyIdAsn + '\n');

	     // Unlike AttributeMapExtension, the closing brace here has no trailing newline.
	     sb.append(indent + "}");
         return sb.toString();
	}
}
