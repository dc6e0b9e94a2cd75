package welroren.secsignersigg;

import java.util.Vector;

import welroren.secsignerext.OcspResponse;

/**
 * Das Ergebnis von {@link SignatureVerifier#verifySignature}: der Ergebniscode (1 gueltig, 2
 * ungueltig, 4/5 Zertifikat, 13/14 Zeitstempel, ...), der Pruefbericht und die OCSP-Antwort, mit
 * der das Zertifikat des Unterzeichners geprueft wurde.
 */
public class VerificationResult {
	private final int resultCode;
	private final Vector<VerificationMessage> report;
	private final OcspResponse ocspResponse;

	/**
	 * @param messages die Ergebnistexte, die auch der Bericht nennt
	 * @param paragraphs die Beschreibung der Signatur und die Warnungen der Kettenpruefung
	 * @param certType der Diensttyp des Ausstellers, oder null
	 * @param decodeFailedMsg der Grund, wenn die Signatur sich nicht lesen liess
	 */
	public VerificationResult(int resultCode, Vector messages, Vector paragraphs, Vector<VerificationMessage> report, OcspResponse ocspResponse, Integer certType, String decodeFailedMsg) {
		this.resultCode = resultCode;
		// The report is kept by reference, not copied. VerifySignatureDialog reads entry 2 as the
		// headline, so the report needs at least three entries.
		this.report = report;
		this.ocspResponse = ocspResponse;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Vector<VerificationMessage> getReport() {
		return report;
	}

	/** @return die OCSP-Antwort, mit der das Zertifikat des Unterzeichners geprueft wurde, oder null. */
	public OcspResponse getOcspResponse() {
		return ocspResponse;
	}
}
