package welroren.secsignerext;

import java.text.ParseException;
import java.util.Date;

/** 
 * OCSP archiveCutoff extension value, read as a date.
 */
public class ArchiveCutoffTime extends CertExtension {

  private Date archiveCutoff;
  
  public ArchiveCutoffTime (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {

    this.oid = oid;
    this.critical = critical;
    this.value = value;
  
    // Rejects any value that is not a Time before reading it, so print never sees another type.
    // The error offset is always 0.
    if (!(value instanceof DerTime)) {
      throw new ParseException ("OCSP archiveCutoff must be Time, not " + value, 0);
    }
    
    archiveCutoff = ((DerTime) value).getDate ();
  }

  /**
   * This method produces a pretty print line for this extension.
   *
   * @param indent1 prefix to add str. repr.
   * @param indentFirst if true, add indent before first line.
	 */
	@Override
	public String print (String indent1, boolean indentFirst) throws ParseException {

    StringBuffer buffer = new StringBuffer ();

    if (indentFirst) buffer.append (indent1);
    
    // Date.toString uses the JVM default time zone, so the printed text differs between hosts.
    buffer.append (archiveCutoff);

    return buffer.toString ();
  }
}
