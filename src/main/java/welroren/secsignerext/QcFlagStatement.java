package welroren.secsignerext;

/**
 * A QC statement that carries no statementInfo and says what it says by its OID alone
 * (QcCompliance, QcSSCD).
 */
public class QcFlagStatement extends CertExtension {

	/**
	 * The value is kept only for encoding and may be null. print uses the OID alone.
	 */
	public QcFlagStatement(Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		String text = "statement " + oid.toOidString();
		// OIDs other than these two print as "statement " plus the dotted OID.
		if (oid.matches(Asn1ObjectIdentifier.QC_COMPLIANCE))
			text = "Qualified certificate as defined in Regulation (EU) No 910/2014";
		else if (oid.matches(Asn1ObjectIdentifier.QC_SSCD))
			text = "Private key held in a qualified signature creation device";
		return (indentFirst ? indent : "") + text;
	}
}
