package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.tsp.ArchiveTimeStamp;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.ers.ERSArchiveTimeStamp;
import org.bouncycastle.tsp.ers.ERSByteData;
import org.bouncycastle.tsp.ers.ERSEvidenceRecord;

/**
 * Ein Evidence Record (RFC 4998) mit Bouncy Castles ERS-Klassen: er belegt, dass Daten seit dem
 * Zeitpunkt seines ersten Archivzeitstempels unveraendert bestehen.
 */
public class EvidenceRecord {
	private final ERSEvidenceRecord record;
	private final DigestCalculatorProvider digests;

	public EvidenceRecord(InputStream in) throws Exception {
		// One JCA digest provider is used to parse the record and, later, to read its first
		// archive timestamp.
		digests = new JcaDigestCalculatorProviderBuilder().build();
		record = new ERSEvidenceRecord(in, digests);
	}

	/**
	 * Prueft jeden Evidence Record ueber die Signatur (content) oder, ohne sie, ueber das Dokument
	 * (data): ob er die Daten enthaelt, die Signatur seines Archivzeitstempels und die Kette der
	 * TSA.
	 *
	 * @param messages erhaelt die Meldungen des Berichts
	 * @return je Record ein Ergebnis, in derselben Reihenfolge.
	 */
	public static EvidenceResult[] validate(EvidenceRecord[] records, byte[] content, int index, Object reserved, byte[] data, Object reserved2, Object reserved3,
			CertChainValidator validator, int attListNumber, Vector messages) {
		EvidenceResult[] results = new EvidenceResult[records.length];
		// The signature is checked when present; otherwise the document.
		byte[] covered = null != content ? content : data;
		for (int i = 0; i < records.length; i++) {
			try {
				ERSEvidenceRecord record = records[i].record;
				// The archive time is the generation time of the first timestamp in the first
				// chain. An empty sequence throws here, and the record counts as invalid.
				ArchiveTimeStamp first = record.toASN1Structure().getArchiveTimeStampSequence().getArchiveTimeStampChains()[0].getArchiveTimestamps()[0];
				Date archiveTime = new ERSArchiveTimeStamp(first, records[i].digests).getGenTime();
				// Checks that the covered data is part of this record, as of now.
				record.validatePresent(new ERSByteData(covered), new Date());
				X509CertificateHolder tsa = record.getSigningCertificate();
				record.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsa));
				Vector<String> ignored = new Vector<String>();
				// The TSA chain is checked at the archive time, not today. Any result other than 1
				// fails the record.
				if (1 != validator.validate(new SignerCertificate(tsa.getEncoded()), archiveTime, ignored, ignored, new Vector(), messages, false, false, false, null, false))
					throw new IOException(welroren.secsignerext.MessageResources.getText(10090301));
				messages.add(new VerificationMessage(1001, archiveTime));
				results[i] = new EvidenceResult(true, archiveTime, null);
			} catch (Exception e) {
				// A failure marks only this record; the loop goes on with the next.
				messages.add(new VerificationMessage(6022, e.getMessage()));
				results[i] = new EvidenceResult(false, null, e.getMessage());
			}
		}
		return results;
	}
}
