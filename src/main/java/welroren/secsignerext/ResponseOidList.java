package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/** 
 * id-pkix-ocsp-response extension value: a sequence of object identifiers.
 */
public class ResponseOidList extends CertExtension {

  private Asn1ObjectIdentifier oids[];

  public ResponseOidList (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException, IOException {

    this.oid = oid;
    this.critical = critical;
    this.value = value;
  
    // This is checked explicitly so that a wrong type gives a message naming the value instead of
    // a ClassCastException.
    if (!(value instanceof Asn1Sequence)) {
      throw new ParseException ("id-pkix-ocsp-response must be sequence, not " + value, 0);
    }
    
    Asn1Sequence s = (Asn1Sequence) value;
    int n = s.size ();
    // An empty sequence gives an empty array, and print then shows just the braces.
    oids = new Asn1ObjectIdentifier[n];
    for (int i = 0; i < n; i++) {
      Asn1Value av = s.get (i);
      if (!(av instanceof Asn1ObjectIdentifier)) {
        // The first element that is not an OID rejects the whole extension.
        throw new ParseException ("id-pkix-ocsp-response component must be object identifier, not " + av + " in " + s, 0);
      }
      oids[i] = (Asn1ObjectIdentifier) av;
    }
  }

  /**
   * This method produces a pretty print line for this extension.
   *
   * @param indent1 prefix to add str. repr.
   * @param indentFirst if true, add indent before first line.
	 */
	@Override
	public String print (String indent1, boolean indentFirst) throws ParseException {
	  
	  String indent2 = indent1 + "    ";
    String indent3 = indent2 + "    ";

    StringBuffer buffer = new StringBuffer ();

    if (indentFirst) buffer.append (indent1);

    buffer.append ("{\n");

    for (int i = 0; i < oids.length; i++) {
    	// One OID per line, in encoded order.
    	buffer.append (indent2 + oids[i].toString () + '\n');
    }
    buffer.append (indent1 + "}");

    return buffer.toString ();
  }
}
