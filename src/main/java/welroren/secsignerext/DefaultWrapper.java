package welroren.secsignerext;

import java.text.ParseException;

/** 
 * Extension that prints its wrapped value unchanged. The no-argument constructor
 * creates a non-critical extension with a null value.
 */
public class DefaultWrapper extends CertExtension {


	public DefaultWrapper () throws ParseException {
	
		oid = new Asn1ObjectIdentifier (Asn1ObjectIdentifier.DEFAULT_WRAPPER_OID);
		critical = false;
		// The value is a DerNull object, not a Java null, so print can call it directly.
		value = new DerNull ();
	}
	
	public DefaultWrapper (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {

		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}
	
	/** 
	 * @param indent1 first line indent
	 * @param indentFirst should first line be indented?
	 */
	@Override
	public String print (String indent1, boolean indentFirst) throws ParseException {
	
		StringBuffer buffer = new StringBuffer ();
		
		// The wrapped value handles indent1 and indentFirst itself. Nothing is added before or
		// after its text.
		buffer.append (value.print (indent1, indentFirst));
				
		return buffer.toString ();
	}
	
}
