package welroren.secsignerext;

import java.text.ParseException;

/**
 * The value must be an OCTET STRING; any other type throws ClassCastException in the constructor.
 */
public class AuthorityKeyIdentifierExtension extends CertExtension {
	private Asn1OctetString keyIdentifier;

	public AuthorityKeyIdentifierExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
        this.critical = critical;
        this.value = v;

        this.keyIdentifier = (Asn1OctetString) v;
       
	}

	@Override
	public String print(String indent,boolean indentFirst)
	throws ParseException {
		 final String subIndent = indent + "    ";
		 // The deeper indent lines up wrapped key bytes under the text after "keyIdentifier = ".
		 final String subIndent2 = subIndent + "                ";

		 StringBuffer sb = new StringBuffer();
	     if (indentFirst) {
	            sb.append(indent);
	     }
	     sb.append("{\n");
     
         sb.append(subIndent + "keyIdentifier = ");
         final String keyIdAsn = keyIdentifier.print(subIndent2, false);
         sb.append(keyIdAsn + '\n');

	     sb.append(indent + "}");
         return sb.toString();
	}
}
