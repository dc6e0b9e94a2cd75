package welroren.secsignersigg;

import java.util.Vector;

/**
 * Das Ergebnis von {@link SignatureVerifier#verifySignature}: der Ergebniscode (1 gueltig, 2
 * ungueltig, 4/5 Zertifikat, 13/14 Zeitstempel, ...), die Texte und der Pruefbericht.
 */
public class VerificationResult {
	private final int resultCode;
	private final Vector messages;
	private final Vector paragraphMessages;
	private final Vector<VerificationMessage> report;
	private final welroren.secsignerext.OcspResponse ocspResponse;
	private final Integer certType;
	private final String decodeFailedMsg;

	public VerificationResult(int resultCode, Vector messages, Vector paragraphMessages, Vector<VerificationMessage> report, welroren.secsignerext.OcspResponse ocspResponse, Integer certType, String decodeFailedMsg) {
		this.resultCode = resultCode;
		this.messages = messages;
		this.paragraphMessages = paragraphMessages;
		this.report = report;
		this.ocspResponse = ocspResponse;
		this.certType = certType;
		this.decodeFailedMsg = decodeFailedMsg;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Vector getMessages() {
		return messages;
	}

	public Vector getParagraphMessages() {
		return paragraphMessages;
	}

	public Vector<VerificationMessage> getReport() {
		return report;
	}

	/** @return die OCSP-Antwort, mit der das Zertifikat des Unterzeichners geprueft wurde, oder null. */
	public welroren.secsignerext.OcspResponse getOcspResponse() {
		return ocspResponse;
	}

	public Integer getCertType() {
		return certType;
	}

	public String getDecodeFailedMsg() {
		return decodeFailedMsg;
	}
}
