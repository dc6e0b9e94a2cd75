package welroren.secsignerext;

import java.text.ParseException;
import java.util.Vector;

/**
 * The QCStatements certificate extension (RFC 3739): SEQUENCE OF SEQUENCE { statementId,
 * statementInfo OPTIONAL }. Each statement is decoded by CertExtension.create under its
 * statement OID; one that cannot be decoded is kept undecoded.
 */
public class QcStatementsExtension extends CertExtension {
	private final Vector<CertExtension> statements = new Vector<CertExtension>();

	public QcStatementsExtension(Asn1ObjectIdentifier oid, boolean critical, Asn1Value value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		Asn1Sequence seq = (Asn1Sequence) value;
		for (int i = 0; i < seq.size(); i++) {
			Asn1Sequence statement = (Asn1Sequence) seq.get(i);
			Asn1ObjectIdentifier statementId = (Asn1ObjectIdentifier) statement.get(0);
			Asn1Value info = statement.get(1);
			CertExtension decoded;
			try {
				// Each statement is decoded as non-critical under its own statement OID.
				decoded = CertExtension.create(info, statementId, false, false);
			} catch (Exception e) {
				// an unknown statement without info cannot even be logged by create
				Log.warn("Could not decode the QC statement " + statementId.toOidString() + ": " + e);
				// Without info the statement is shown by its OID alone; with info it is kept
				// undecoded.
				decoded = (null == info) ? new QcFlagStatement(statementId, false, null)
						: new UnparsedExtension(statementId, false, info, null);
			}
			// Statements keep their encoded order, and print follows it.
			statements.add(decoded);
		}
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		final String subIndent = indent + "    ";
		StringBuffer sb = new StringBuffer();
		if (indentFirst)
			sb.append(indent);
		sb.append("{\n");
		for (CertExtension statement : statements) {
			sb.append(statement.getOid().print(subIndent, true));
			sb.append(" = ");
			sb.append(statement.print(subIndent, false) + '\n');
		}
		sb.append(indent + "}");
		return sb.toString();
	}
}
