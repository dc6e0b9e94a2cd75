/*
 * Parses one admissions entry. Tagged elements [0] and [1] give the admission authority and the
 * naming authority, and the untagged element gives the array of ProfessionInfo. The original
 * sequence is kept, and the encoding methods delegate to it, so encoding returns the received
 * bytes rather than rebuilding them from the parsed fields. print renders the parsed fields as a
 * nested block through the print methods of GeneralName, NamingAuthority and ProfessionInfo.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

public class Admissions extends Asn1Value
  implements Asn1Encodable {

	private Asn1Sequence sequence;
	
	private GeneralName admissionAuthority;
	private NamingAuthority namingAuthority; 
	private ProfessionInfo[] professionInfos; 
	
    public Admissions (Asn1Sequence inSequence) throws ParseException {
        
    	sequence = inSequence;
    	
    	for (int i = 0; i < sequence.size (); i++) {
            
            Asn1Value sequenceElement = sequence.get (i);

            if (sequenceElement instanceof Asn1TaggedObject) {
            
                Asn1TaggedObject taggedSequenceElement = (Asn1TaggedObject) sequenceElement;
                // The explicit content is read first. If it comes out as an object identifier, the
                // element is reread as implicitly tagged with the SEQUENCE tag number 16, so a
                // body whose first field is an OID is handled in either tagging style.
                sequenceElement = taggedSequenceElement.getExplicitObject ();
                if (sequenceElement instanceof Asn1ObjectIdentifier) {
                    sequenceElement = taggedSequenceElement.getImplicitObject (16);
                }
                int tag = taggedSequenceElement.getTagNumber ();
                switch (tag) {
                    
                    case 0:
                    	// For tag 0, the explicit content is itself a tagged object, which
                    	// GeneralName decodes.
                    	admissionAuthority = new GeneralName ((Asn1TaggedObject) sequenceElement);
                    break;
                    
                    case 1:
                        
                        namingAuthority = new NamingAuthority ((Asn1Sequence) sequenceElement);
                    	
                    break;
                    
                    default:
                    
                    	// Any tag other than 0 or 1 aborts parsing of the whole entry.
                    	throw new ParseException("Admissions unknown tag: " + tag, 0);
                }
            }
            else { // professionInfos
              
              // collect the profession infos in a Vector and turn it into an array
              
              Vector<ProfessionInfo> v = new Vector<ProfessionInfo> ();
              
              // Each untagged element is taken as the profession info sequence. A second untagged
              // element would replace the array built from the first.
              Asn1Sequence sequenceSequence = (Asn1Sequence) sequenceElement;
              for (int infoindex = 0; infoindex < sequenceSequence.size (); infoindex++) {
                v.addElement (new ProfessionInfo ((Asn1Sequence) sequenceSequence.get (infoindex)));
              }
              professionInfos = v.toArray (new ProfessionInfo[v.size ()]);
            }
          
            

      } 
    } 
    
    
    /** 
     *  returns this object's ASN.1 encoding
     *
     *  @return Encoded ASN.1 as byte array
     */
	@Override
	public byte[] getEncoded () throws IOException {
		return sequence.getEncoded ();
	}
	
    
	/** 
	 *  Method for writing the encoding of this ASN.1 structure to an OutputStream
	 *
	 *  @param	stream OutputStream to write encoded data to
	 */
	@Override
	public void writeTo (OutputStream stream) throws IOException {
    sequence.writeTo (stream);
	}	
	
	/** 
	 *  Returns the length reported by the underlying sequence.
	 */	
	@Override
	public long getContentLength () {
    return sequence.getContentLength ();
	}
	
	/** 
	 * Returns the encoded length reported by the underlying sequence.
	 */
	@Override
	public long getEncodedLength () {
    return sequence.getEncodedLength ();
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
      buffer.append (indent2 + "admissionAuthority = \n");
			// The authority prints with indentFirst true, so it starts on its own line under its
			// label.
			buffer.append (admissionAuthority.print (indent2, true) + "\n");
		}
	
		if (null != namingAuthority) {
      buffer.append (indent2 + "namingAuthority = \n");
			buffer.append (namingAuthority.print (indent2, true) + "\n");
		}		
	
		// Two or more infos get their own braces and a deeper indent, the same layout as the
		// admissions list in AdmissionSyntax.
		boolean multiline = (professionInfos.length > 1);
	
    buffer.append (indent2 + "professionInfos = \n");
	  if (multiline) buffer.append (indent2 + "{\n");
	  for (int infoindex = 0; infoindex < professionInfos.length; infoindex++) {
	    buffer.append (professionInfos[infoindex].print (multiline ? indent3 : indent2, true) + "\n");
	  }
	  if (multiline) buffer.append (indent2 + "}\n");
    
		buffer.append (indent1 + "}");
		
	
		return buffer.toString ();
	}
}
