/*
 * Takes the extension value's toString result once, at construction. print returns it, prefixed by
 * the indent when indentFirst is set, and the value is never parsed.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class StringValue extends CertExtension {

	private String text;
	
	public StringValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
	
		this.oid = oid;
		this.critical = critical;
		this.value = value;

		text = value.toString ();
	}
	
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {
	
		StringBuffer buffer = new StringBuffer ();
		
		if (indentFirst) buffer.append (indent);
		
		buffer.append (text);
		
		return buffer.toString ();
	}
}
