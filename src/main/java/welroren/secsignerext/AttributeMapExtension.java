/*
 * Decodes a sequence of attributes into a table keyed by attribute type. Each attribute pairs an
 * identifier with a sequence of values. While filling the table, the constructor copies the first
 * value of four known identifiers into fields. The input is kept as the stored value, so the base
 * class re-encodes it unchanged. print walks the table and renders each identifier followed by all
 * of its values.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class AttributeMapExtension extends CertExtension {
	/**
	 * Filled only in the constructor. Hashtable key enumeration does not follow insertion order,
	 * so print may list attributes in a different order than they were encoded.
	 */
	private Hashtable<Asn1ObjectIdentifier,Asn1Sequence> attributes;
	private Date date;
	private String placeOfBirth;
	private String gender;
	private String countryOfCitizenship;
	
	public AttributeMapExtension (Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = v;
		
		attributes = new Hashtable<Asn1ObjectIdentifier,Asn1Sequence>();
		
		Asn1Sequence seq = (Asn1Sequence) v;
		for (int i=0; i<seq.size(); i++) {
			Asn1Sequence seq2 = (Asn1Sequence) seq.get(i);
			Asn1ObjectIdentifier type = (Asn1ObjectIdentifier) seq2.get(0);
			Asn1Sequence seq3 = (Asn1Sequence) seq2.get(1);
			
			attributes.put(type, seq3);
			
			// Only the first value of each attribute feeds the named fields, and a repeated type
			// leaves the field set by the last occurrence. A date of birth must be a DerTime, or
			// the cast raises ClassCastException.
			Asn1Value v2 = seq3.get(0);
			if (type.matches(Asn1ObjectIdentifier.DATE_OF_BIRTH)) {
				this.date = ((DerTime)v2).getDate();
			}
			else if (type.matches(Asn1ObjectIdentifier.PLACE_OF_BIRTH)) {
				this.placeOfBirth = v2.toString();
			}
			else if (type.matches(Asn1ObjectIdentifier.GENDER)) {
				this.gender = v2.toString();
			}
			else if (type.matches(Asn1ObjectIdentifier.COUNTRY_OF_CITIZENSHIP)) {
				this.countryOfCitizenship = v2.toString();
			}
		}
	}
	
	@Override
	public String print(String indent,boolean indentFirst) throws ParseException {
		 final String subIndent = indent + "    ";
	        StringBuffer sb = new StringBuffer();
	        if (indentFirst) {
	            sb.append(indent);
	        }
	        sb.append("{\n");
	        
	        for (Enumeration<Asn1ObjectIdentifier> en = attributes.keys(); en.hasMoreElements();) {
	        	Asn1ObjectIdentifier oid = en.nextElement();
	        	
	        	sb.append(oid.print(subIndent, true));
	        	sb.append(" = ");
	        	
	        	Asn1Sequence seq = attributes.get(oid);
	        	for (int i=0; i<seq.size(); i++) {
					Asn1Value v = seq.get(i);
					String s = null;
		       	// Date of birth values go through formatDate instead of print. Values are appended
		       	// with no separator, so an attribute with two values prints them back to back on
		       	// one line.
		       	if (oid.matches(Asn1ObjectIdentifier.DATE_OF_BIRTH)) {
	            s = ((DerTime) v).formatDate(subIndent, false);
		       	}
		       	else {
		       		s = v.print(subIndent, false);
		       	}
		       	sb.append(s);
	       	}   	
	        sb.append('\n');
	        }
	        sb.append(indent);
	        sb.append("}\n");

	        return sb.toString();
	}
}
