package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

public class RevocationPasswordInfo extends CertExtension {

	private String password;
	
	public RevocationPasswordInfo (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
	
		this.oid = oid;
		this.critical = critical;
		this.value = value;

    // A value that is not an octet string throws ClassCastException, which this catch does not
    // turn into ParseException. Malformed UTF-8 is replaced, not rejected.
    try {
      // the octet string contents are read as UTF-8 text
      password = new String (((Asn1OctetString) value).getOctets (), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new ParseException ("The D-Trust CSM revocation password could not be parsed: " + ex.getMessage (), 0);
    }
	
	}
	
	/** 
	 * This method produces a pretty print line for this extension.
	 *
	 * @return String
	 */
	@Override
	public String print (String indent, boolean indentFirst) {
	
		StringBuffer buffer = new StringBuffer ();
	
		if (indentFirst) buffer.append (indent);
	
		// Unlike the other extensions, this output ends with a newline.
		buffer.append (password + '\n');
	
		return buffer.toString ();
	}
}
