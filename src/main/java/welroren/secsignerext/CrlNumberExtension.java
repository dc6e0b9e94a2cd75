/*
 * Holds a CRL number extension whose value must be an ASN1Integer, and prints it through that
 * integer's own print.
 */
package welroren.secsignerext;

public class CrlNumberExtension extends CertExtension {

	private ASN1Integer content;

	public CrlNumberExtension(Asn1ObjectIdentifier oid, boolean critical,
			Asn1Value v) {
		this.oid = oid;
		this.critical = critical;
		this.value = v;

		this.content = (ASN1Integer) v;
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return content.print(indent, indentFirst);
	}
}
