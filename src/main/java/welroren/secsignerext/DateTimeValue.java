/*
 * Stores a time extension value as a Date and prints it through DateFormat.
 */
package welroren.secsignerext;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateTimeValue extends CertExtension {

	private Date date;
	
	public DateTimeValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		date = ((DerTime) value).getDate ();
	}
	
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {
	
		StringBuffer buffer = new StringBuffer ();
	
		if (indentFirst) buffer.append (indent);
	
		// DateFormat.getInstance uses the SHORT style for both date and time in the default locale
		// and time zone, so the output differs between machines.
		buffer.append (DateFormat.getInstance ().format (date));
	
		return buffer.toString ();
	}
}
