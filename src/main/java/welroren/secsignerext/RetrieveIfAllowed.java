package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

/**
 * retrieveIfAllowed attribute: the value is a single BOOLEAN.
 */
public class RetrieveIfAllowed extends CertExtension {

	private boolean retrieveIfAllowed; 

  public RetrieveIfAllowed (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException, IOException {

    this.oid = oid;
    this.critical = critical;
    this.value = value;
  
    // Any other type is rejected, with the value named in the message.
    if (!(value instanceof Asn1Boolean)) {
      throw new ParseException ("id-isismtt-at-retrieveIfAllowed must be boolean, not " + value, 0);
    }
    
    this.retrieveIfAllowed = ((Asn1Boolean) value).getBoolean ();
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

    StringBuffer buffer = new StringBuffer ();

    if (indentFirst) buffer.append (indent1);

    
    buffer.append ("{\n");
    // Prints "true" or "false" on its own line inside the braces.
    buffer.append (indent2 + retrieveIfAllowed + '\n');
    
    buffer.append (indent1 + "}");

    return buffer.toString ();
  }
}
