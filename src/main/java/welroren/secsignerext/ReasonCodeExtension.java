/*
 * Holds a reason code extension whose value must be an ASN.1 ENUMERATED, and prints it through
 * that value's own print.
 */
package welroren.secsignerext;

public class ReasonCodeExtension extends CertExtension {
	private Asn1Enumerated content;
	
	public ReasonCodeExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value v) {
		this.oid = oid;
		this.critical = critical;
		this.value = v;
		
		content = (Asn1Enumerated) v;
	}
	
	@Override
	public String print(String indent,boolean indentFirst) {
		return content.print(indent, indentFirst);
	}
}
