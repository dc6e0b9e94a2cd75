/*
 * Decodes an admission-syntax extension into an optional admission authority and an array of
 * Admissions, and prints them as an indented brace block. The constructor does all the parsing, so
 * print only reads the two fields. Each Admissions entry parses its own sequence and prints itself
 * one level deeper.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

public class AdmissionSyntax extends CertExtension {

	private GeneralName admissionAuthority;
	
  private Admissions[] admissions;
	
	public AdmissionSyntax (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
	
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		Asn1Sequence sequence;
		
		// Octet-string input is DER-decoded first. If decoding throws an IOException, it is logged
		// and rethrown as a ParseException with offset 0.
		if (value instanceof Asn1OctetString) {
			try {
        sequence = (Asn1Sequence) DerDecoder.decodeBytes (((Asn1OctetString) value).getOctets ());
      } catch (IOException ex) {
        Log.exception (ex);
        throw new ParseException (ex.getMessage (), 0);
      }
		} else {
			sequence = (Asn1Sequence) value;
		}
		
		int i = 0;
		
		Asn1Value elem = sequence.get (i);
		// A leading tagged element is the optional authority. It moves i past itself, so the
		// admissions sequence is at index 0 or 1.
		if (elem instanceof Asn1TaggedObject) {
	    admissionAuthority = new GeneralName ((Asn1TaggedObject) elem);
  	  i++;
		}
		
    Vector<Admissions> v = new Vector<Admissions> ();
    
		Asn1Sequence sequence2 = (Asn1Sequence) sequence.get (i);
		for (int i2 = 0; i2 < sequence2.size (); i2++) {
			v.addElement (new Admissions ((Asn1Sequence) sequence2.get (i2)));
    }
    admissions = v.toArray (new Admissions[v.size ()]);
	}
	
	/** 
	 * This method produces a pretty print line for this extension.
	 *
	 * @return String
	 */
	@Override
	public String print (String indent1, boolean indentFirst) throws ParseException {
	  
	  String indent2 = indent1 + "    ";
    String indent3 = indent2 + "    ";
	  
		StringBuffer buffer = new StringBuffer ();
	
		if (indentFirst) buffer.append (indent1);
	
		buffer.append ("{\n");
	
		if (null != admissionAuthority) {
	  	buffer.append (indent2 + "admissionAuthority = " + admissionAuthority.print (indent2, false) + "\n");
		}                                                                    
	
		// With more than one entry, the list gets its own braces and is indented one step further.
		// A single entry sits at indent2.
		boolean multiline = (admissions.length > 1);
	
    buffer.append (indent2 + "admissions = \n");
	  if (multiline) buffer.append (indent2 + "{\n");
	  for (int infoindex = 0; infoindex < admissions.length; infoindex++) {
	    buffer.append (admissions[infoindex].print (multiline ? indent3 : indent2, true) + "\n");
	  }
	  if (multiline) buffer.append (indent2 + "}\n");
    
		buffer.append (indent1 + "}");
		
	
		return buffer.toString ();
	}
}
