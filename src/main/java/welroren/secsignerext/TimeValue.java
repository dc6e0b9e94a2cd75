/*
 * Holds a time extension value as a DerTime and prints its toString form, with an optional indent.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class TimeValue extends CertExtension {

	private DerTime timeValue;

	public TimeValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;

		// A value that is not a DerTime fails here with ClassCastException rather than
		// ParseException, since this constructor declares no checked exception.
		timeValue = (DerTime) value;
	}	

	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {

		StringBuffer buffer = new StringBuffer ();

		if (indentFirst) {
      buffer.append (indent);
    }

		buffer.append (timeValue.toString ());
		
		return buffer.toString ();
	}
}
