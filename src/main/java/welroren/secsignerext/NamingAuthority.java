package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class NamingAuthority extends Asn1Value implements Asn1Encodable {

	private Asn1Sequence sequence;
  
  private Asn1ObjectIdentifier namingAuthorityId;
  
  private Asn1Value namingAuthorityUrl;
  
  private Asn1Value namingAuthorityText;
	
    /**
     * @param inSequence Sequence of the NamingAuthority object.
     */
    public NamingAuthority (Asn1Sequence inSequence) throws ParseException {
        
    	sequence = inSequence;
    	
      // Every element is optional and matched in order by type; i is the next unread position, so
      // a missing OID or URL lets the following element be tried there.
      int i = 0;
      // An empty sequence leaves all three fields null and print shows only the braces.
      if (sequence.size () > i) { // OID
        Asn1Value namingAuthorityIdElement = sequence.get (0);
        if (namingAuthorityIdElement instanceof Asn1ObjectIdentifier) {
          namingAuthorityId = (Asn1ObjectIdentifier) namingAuthorityIdElement;
      	  i++;
        }
        if (sequence.size () > i) { // URL
          Asn1Value namingAuthorityUrlElement = sequence.get (i);
          if (namingAuthorityUrlElement instanceof Asn1IA5String) {
            namingAuthorityUrl = namingAuthorityUrlElement;
        	  i++;
          }
          // The text is taken without a type check, so a leading element that is neither an OID
          // nor an IA5String becomes the text; later elements are ignored.
          if (sequence.size () > i) { // text
            namingAuthorityText = sequence.get (i);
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
		// The fields are only read from the sequence, so every encoding method delegates to it
		// unchanged.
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
	public String print (String indent, boolean indentFirst) throws ParseException {
	  
	  String indent2 = indent + "    ";					
	  
		StringBuffer buffer = new StringBuffer ();
	
		if (indentFirst) buffer.append (indent);
    
    buffer.append ("{\n");
    
  	if (null != namingAuthorityId) {
			buffer.append (indent2 + "namingAuthorityId = " + namingAuthorityId.toString () + "\n");
		}
		if (null != namingAuthorityUrl) {
			buffer.append (indent2 + "namingAuthorityUrl = " + namingAuthorityUrl.toString () + "\n");
		}
		if (null != namingAuthorityText) {
			buffer.append (indent2 + "namingAuthorityText = " + namingAuthorityText.toString () + "\n");
		}	

    buffer.append (indent + "}");

		return buffer.toString ();
	}
	
}
