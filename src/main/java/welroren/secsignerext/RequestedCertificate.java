/*
 * Decodes a requested-certificate extension into either a public key certificate or an attribute
 * certificate, and prints whichever is set.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

public class RequestedCertificate extends CertExtension {

  private PublicKeyCertificate publicKeyCertificate;
  
  private AttrCertificate attributeCertificate;


  public RequestedCertificate (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException, IOException {
    this.oid = oid;
    this.critical = critical;
    this.value = value;
    
    if (value instanceof Asn1TaggedObject) {
      Asn1TaggedObject t = (Asn1TaggedObject) value;
      int tag = t.getTagNumber ();

      // Only tags 0 and 1 are accepted, and the rejected tag is also passed as the error offset.
      if (tag < 0 || tag > 1) {
        throw new ParseException ("Unknown tag in isis-req-cert: " + tag, tag);
      }

      // Both tagged forms carry the certificate as DER bytes in an explicit octet string, which
      // the chosen class decodes.
      byte[] b = ((Asn1OctetString) t.getExplicitObject ()).getOctets ();
      switch (tag) {
        case 0:
          publicKeyCertificate = new PublicKeyCertificate (b);
        break;
        case 1:
          attributeCertificate = new AttrCertificate (b);
        break;
      }
    } else {
      // An untagged value is taken as an already decoded public key certificate sequence.
      publicKeyCertificate = new PublicKeyCertificate ((Asn1Sequence) value);
    }
  }

  public PublicKeyCertificate getPublicKeyCertificate () {
    return publicKeyCertificate;
  }

  @Override
  public String print (String indent1, boolean indentFirst) throws ParseException {
    String indent2 = indent1 + "    ";

    StringBuffer buffer = new StringBuffer ();

    if (indentFirst) buffer.append (indent1);

    buffer.append ("{\n");
    
    // The constructor sets exactly one of the two fields, so the else branch prints the attribute
    // certificate.
    if (null != publicKeyCertificate) {
      buffer.append (indent2 + "publicKeyCertificate = " + publicKeyCertificate.print (indent2, true) + '\n');
    } else {
      buffer.append (indent2 + "attributeCertificate = " + attributeCertificate.print (indent2, true) + '\n');
    }
    
    buffer.append (indent1 + "}");

    return buffer.toString ();
  }
}
