/*
 * Decodes a procuration extension into the name of the party signed for and an optional type, and
 * prints both in a brace block. The constructor expects signingFor, tag [3], as the last element
 * of the sequence, and descends into a nested sequence when the value wraps everything in one.
 * Forms it does not decode raise ParseException.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class Procuration extends CertExtension {

  private X500Name thirdPersonName;
  
  private Asn1Value type;
  
  public Procuration (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
  
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    
    Asn1Sequence syntax = (Asn1Sequence) value;

      Asn1Value lastElem = syntax.get (syntax.size () - 1);
      // A nested sequence is descended into only when it is the sole element and starts with a
      // tagged object. Any other nested form raises ParseException.
      if (lastElem instanceof Asn1Sequence) {
        // a nested sequence is only accepted as the single element starting with a tagged object
        boolean is2005 = (syntax.size () == 1) 
                      && (((Asn1Sequence) lastElem).size () > 0)
                      && (((Asn1Sequence) lastElem).get (0) instanceof Asn1TaggedObject);
        if (!is2005) {
          throw new ParseException ("Certificate extension: ISIS procuration: certRef not implemented", 0);
        }
        syntax = (Asn1Sequence) lastElem;
        lastElem = syntax.get (syntax.size () - 1);
      }
      if (((Asn1TaggedObject) lastElem).getTagNumber () != 3) {
        throw new ParseException ("Certificate extension: ISIS procuration: wrong tag", 0);
      }
      lastElem = ((Asn1TaggedObject) lastElem).getExplicitObject ();
      
      // A sequence inside [3] is the certificate reference form, which is not decoded.
      if (lastElem instanceof Asn1Sequence) {
        throw new ParseException ("Certificate extension: ISIS procuration: certRef not implemented", 0);
      }
      
      // signingFor [3]: only the name under tag 4 is read

      Asn1TaggedObject partiesTag = (Asn1TaggedObject) lastElem;
      // Only tag 4 yields a name. Any other tag leaves thirdPersonName null, and print then omits
      // it.
      switch (partiesTag.getTagNumber ()) {
        case 4:
        try {
          thirdPersonName = new X500Name ((Asn1Sequence) partiesTag.getExplicitObject ());
        } catch (ClassCastException e1) { // implicitly tagged
          Log.info ("Procuration: Trying implicit encoding for Name");
          thirdPersonName = new X500Name ((Asn1Sequence) partiesTag.getImplicitObject (16));
        }
      break;
        default:
        break;
      }
      
      if (syntax.size () > 1) {
      
        // The optional type sits just before signingFor, so in a sequence of size n it is element
        // n-2. It is kept only when tagged [2].
        Asn1TaggedObject taggedType = (Asn1TaggedObject) syntax.get (syntax.size () - 2);

        if (taggedType.getTagNumber () == 2) {
          type = taggedType.getExplicitObject ();
        }
      }
    }
    
    @Override
    public String print (String indent1, boolean indentFirst) throws ParseException {
    
      String indent2 = indent1 + "    ";
    
      StringBuffer buffer = new StringBuffer ();

      if (indentFirst) buffer.append (indent1);
  	
  		buffer.append ("{\n");

      if (type != null) {
        buffer.append (indent2 + "type = " + type.print (indent2, false));
        buffer.append ('\n');
      }

      if (thirdPersonName != null) buffer.append (thirdPersonName.print (indent2, true) + '\n');

      buffer.append (indent1);
      buffer.append ('}');
  		
  		return buffer.toString ();
    }
}
