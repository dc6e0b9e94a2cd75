/*
 * Decodes a declaration of majority. The value is a tagged choice of a minimum age [0], full-age
 * status for a country [1] or a date [2], and print renders whichever one was present as one line.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

public class MajorityDeclaration extends CertExtension {

	private int minimumAge = -1;
  
  private boolean fullAge = true;
  
  private String country = null;
	
	private Date date; 
	
	public MajorityDeclaration (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		Asn1TaggedObject taggedObject = (Asn1TaggedObject) value;
		int tag = taggedObject.getTagNumber ();
		switch (tag) {
			case 0 :
				// Each case reads its content as implicitly tagged with the universal tag of the
				// expected type: 2 for INTEGER, 16 for SEQUENCE and 24 for GeneralizedTime.
				minimumAge = ((ASN1Integer) taggedObject.getImplicitObject (2)).getBigInteger ().intValue ();					
			break;
			case 1 :
				Asn1Sequence seqSet = (Asn1Sequence) taggedObject.getImplicitObject (16);

        int i = 0;
        // A one-element sequence holds only the country, and fullAge keeps its default of true.
        // For two elements such as {FALSE, country}, print yields "NOT full age at country "
        // followed by the country's string form.
        if (seqSet.size () > 1) {
        	// the optional fullAge flag precedes the country
        	fullAge = ((Asn1Boolean) seqSet.get (0)).getBoolean ();
          i++;
        }
				country = seqSet.get (i).toString ();
      break;
			case 2 :
				date = ((DerTime) taggedObject.getImplicitObject (24)).getDate ();
			break;
      default:
      // The tag number is passed as the exception's error offset.
      throw new ParseException ("unknown tag in decl. major.", taggedObject.getTagNumber ());
		}
	}

	/**
	 * This method produces a pretty print line for this extension.
	 *
	 * @return String
	 */
	@Override
	public String print (String indent, boolean indentFirst) throws ParseException {

		StringBuffer buffer = new StringBuffer ();

		if (indentFirst) buffer.append (indent);

  	if (minimumAge >= 0) {
  		buffer.append ("not younger than " + minimumAge);
  	} else if (country != null) {
      if (!fullAge) buffer.append ("NOT ");
  		buffer.append ("full age at country " + country);
  	} else if (date != null) {
  		buffer.append (date.toString ());
  	}
		return buffer.toString ();
	}
}
