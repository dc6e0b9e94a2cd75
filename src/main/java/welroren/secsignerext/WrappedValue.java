package welroren.secsignerext;

import java.text.ParseException;

public class WrappedValue extends CertExtension {

	public WrappedValue (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}
	
	/** 
	 * This method produces a pretty print line for this extension.
	 *
	 * @return String
	 */
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {
	
		StringBuffer buffer = new StringBuffer ();
		
		// The wrapped value applies indent and indentFirst itself, and nothing is added around its
		// output.
		buffer.append (value.print (indent, indentFirst));
				
		return buffer.toString ();
	}
}
