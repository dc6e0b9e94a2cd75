/*
 * Stores an integer extension value. number keeps its intValue, which holds only the low 32 bits
 * of larger integers, while print renders the original value.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class IntegerValue extends CertExtension {

	private int number;
	
	public IntegerValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		number = ((ASN1Integer) value).getBigInteger ().intValue ();
	}
	
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {
		return value.print (indent, indentFirst);
	}
}
