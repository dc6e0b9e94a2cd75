package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * ProfessionInfo: an optional tagged naming authority, the profession items, then optional OIDs,
 * registration number and additional info, in that order. It encodes as the sequence it was read
 * from.
 */
public class ProfessionInfo extends Asn1Value
  implements Asn1Encodable {

	private Asn1Sequence sequence;
  
	private NamingAuthority namingAuthority;
	
  // DirectoryStringSequence
  private Asn1Sequence itemsSequence;
  private String[] professionItems;
  
  private Asn1Sequence professionOids;
  
  private Asn1Value registrationNumber;
  
  private Asn1OctetString addProfessionInfo;
  
	public ProfessionInfo (Asn1Sequence inSequence) throws ParseException {
        
	  this.sequence = inSequence;

    int i = 0;
    
		Asn1Value namingAuthorityElement = sequence.get (i);
    // Any tagged first element is taken as the naming authority, whatever its tag number.
    if (namingAuthorityElement instanceof Asn1TaggedObject) {
			namingAuthority = new NamingAuthority (
        (Asn1Sequence) (((Asn1TaggedObject) namingAuthorityElement).getExplicitObject ())
      );
      i++;
    } 
    
    // The items are mandatory. If this element is not a sequence, the constructor throws.
    itemsSequence = (Asn1Sequence) sequence.get (i);
    
    // collect the profession items as strings
    Vector<String> v = new Vector<String> ();
    for (int j = 0; j < itemsSequence.size (); j++) {
        // The items are kept in their toString form. print uses itemsSequence, not these strings.
        v.add (itemsSequence.get (j).toString ());
    } 
    professionItems = v.toArray (new String[v.size ()]); 
    
    i++;
    if (sequence.size () > i) {
      Asn1Value structId = sequence.get (i);
      
      // Only a sequence is taken as professionOids. Any other element moves on to the registration
      // number unchecked.
      if (structId instanceof Asn1Sequence) {
        professionOids = (Asn1Sequence) structId;
        i++;
      }
      
      if (sequence.size () > i) {
        // Whatever element comes next is taken as the registration number, with no type check.
        registrationNumber = sequence.get (i);
        i++;
        if (sequence.size () > i) {
          // A further element must be an octet string, or the cast throws. Any elements after it
          // are ignored.
          addProfessionInfo = (Asn1OctetString) sequence.get (i);
        }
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
	  
		StringBuffer buffer = new StringBuffer ();
	
    if (indentFirst) buffer.append (indent1);
  
    buffer.append ("{\n");
    
		if (null != namingAuthority) {
      buffer.append (indent2 + "namingAuthority = \n");
			buffer.append (namingAuthority.print (indent2, true) + "\n");
		}
    

		buffer.append (indent2 + "professionItems = \n");
		buffer.append (itemsSequence.print (indent2, true) + '\n');
		
		if (null != professionOids) {
			buffer.append (indent2 + "professionOids = \n");
			buffer.append (professionOids.print (indent2, true) + '\n');
		}
		
		if (null != registrationNumber) {
			buffer.append (indent2 + "registrationNumber = " + registrationNumber.toString () + '\n');
		}
		
		if (null != addProfessionInfo) {
			buffer.append (indent2 + "addProfessionInfo = " + addProfessionInfo.toString () + '\n');		
		}

    buffer.append (indent1 + "}");

		return buffer.toString ();
	}
	
}
