/*
 * Wraps an extension value without parsing it. print passes the indentation straight to the
 * value's own print, so the output is exactly the value's rendering.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class ForwardingValue extends CertExtension {

	public ForwardingValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}
	
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {
		return value.print (indent, indentFirst);
	}
}
