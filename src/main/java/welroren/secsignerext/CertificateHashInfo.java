/*
 * Reads a certificate hash extension whose value is a sequence of an algorithm identifier followed
 * by the hash octets, and prints both as a block.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;

public class CertificateHashInfo extends CertExtension {

	private AlgorithmIdentifier hashAlgorithm;
	
	private byte[] certificateHash;
	
	public CertificateHashInfo (Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException, IOException {
	
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		// The value must already be a decoded sequence, because no octet-string unwrapping is done
		// here. Any other type fails with ClassCastException.
		Asn1Sequence sequence = (Asn1Sequence) value;
		hashAlgorithm = new AlgorithmIdentifier ((Asn1Sequence) sequence.get (0));
		certificateHash = ((Asn1OctetString) sequence.get (1)).getOctets ();	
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
		
		buffer.append (indent2 + "hashAlgorithm = \n" + hashAlgorithm.print (indent2, true) + '\n');
		
		// The hash is printed as hex with a space separator, one level below its label.
		buffer.append (indent2 + "certificateHash = \n" + indent3 + HexUtil.toHexString (certificateHash, ' ') + '\n');
		
		buffer.append (indent1 + "}");
		
		return buffer.toString ();
	}
}
