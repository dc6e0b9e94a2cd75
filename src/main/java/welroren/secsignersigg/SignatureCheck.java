package welroren.secsignersigg;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import welroren.secsignerext.Log;
import welroren.secsignerext.MessageResources;
import welroren.secsignerext.OcspResponse;
import welroren.secsignerext.RevocationCache;
import welroren.secsignerext.WindowDialogFactory;

/**
 * Die Pruefung von Eintraegen mit dem {@link SignatureVerifier}: jede Signatur seiner Datei (CMS
 * mit oder ohne Dokument, PDF, XML), sonst sein Zeitstempel ueber das Dokument oder ein
 * Zertifikat allein. Das Ergebnis ist der Status, den SecSigner.verify liefert: 1 Signatur
 * gueltig, 2 ungueltig, 4/5 Zertifikat gueltig/ungueltig, 13/14 Zeitstempel gueltig/ungueltig,
 * -1/-2 Fehler. Die zuletzt gepruefte Datei zeigen die Pruefseiten.
 */
final class SignatureCheck {
	private final ValidationContext context;
	/** Die Konfiguration, fuer den OCSP-Client. */
	private final Properties config;
	private final byte[][] externCerts;
	private final boolean ocspMandatory;
	/** Die Karte mit dem eigenen Schluessel, fuer verschluesselte Eintraege, oder null. */
	final Card card;
	/** Der zuletzt gepruefte Eintrag. */
	SignatureRecord record;
	/** Seine Signaturdatei, oder null fuer einen Zeitstempel oder ein Zertifikat allein. */
	SignatureContainer container;
	/** Je Signatur das Ergebnis. */
	VerificationResult[] results;
	/**
	 * The status stays -1 until a check has run.
	 */
	int status = -1;
	/** Die Signatur, die die Pruefseiten zeigen. */
	int selected;

	/**
	 * @param externCerts Zertifikate der Unterzeichner (DER), die die Signaturen nicht enthalten, oder null
	 * @param ocspMandatory ob eine Signatur ohne gute OCSP-Antwort nicht gueltig ist
	 */
	SignatureCheck(ValidationContext context, Properties config, byte[][] externCerts, boolean ocspMandatory, Card card) {
		this.context = context;
		this.config = config;
		this.externCerts = externCerts;
		this.ocspMandatory = ocspMandatory;
		this.card = card;
	}

	/**
	 * Prueft die Signaturen des Eintrags; ein Dokument, das eine CMS-Signatur enthaelt, kommt in den
	 * Eintrag.
	 *
	 * @return der Status.
	 */
	int check(SignatureRecord record) throws SecSignerException {
		// The previous record's state is reset before anything here can fail.
		this.record = record;
		this.container = null;
		this.results = new VerificationResult[0];
		this.selected = 0;
		SignerCertificate[] signers = null;
		// Every external certificate must parse; one bad certificate ends the check with -2.
		if (null != externCerts && externCerts.length > 0) {
			signers = new SignerCertificate[externCerts.length];
			for (int i = 0; i < externCerts.length; i++)
				try {
					signers[i] = new SignerCertificate(externCerts[i]);
				} catch (ParseException e) {
					throw new SecSignerException(-2, e.getMessage());
				}
		}
		// Fuer den eigenen Schluessel verschluesselte Daten (EnvelopedData): eine Signatur darin wird
		// geprueft, andere Daten sind das Dokument (Status 6).
		byte[] ciphered = null != record.getSignature() ? record.getSignature() : record.getSignatureCiphered();
		if (isEnveloped(ciphered)) {
			byte[] plain = decrypt(ciphered);
			// Decrypted data that is not CMS SignedData clears the signature and becomes the
			// document.
			record.setSignature(isSignature(plain) ? plain : null);
			if (null == record.getSignature())
				record.setDocument(plain);
		}
		// A ciphered document is decrypted only when no plain document is set.
		if (null == record.getDocument() && isEnveloped(record.getDocumentCiphered()))
			record.setDocument(decrypt(record.getDocumentCiphered()));
		// Status 6 means there is a document but no signature, because the envelope held no
		// signature or a ciphered document was given.
		if (null == record.getSignature() && null != record.getDocument() && (isEnveloped(ciphered) || null != record.getDocumentCiphered()))
			return status = 6;
		byte[] signature = record.getSignature();
		byte[] document = record.getDocument();
		// Ein PDF oder XML-Dokument traegt seine Signaturen selbst.
		if (null == signature && null != document && (StringEncoding.isPdf(document) || (null != record.getXmlDSigNodePath() || 4 == record.getSignatureFormatType()) && StringEncoding.isXml(document, null)))
			signature = document;
		// Without a signature, timestamp, evidence records or external certificates, there is
		// nothing to check.
		if (null == signature && null == record.getTimestamp() && null == record.getEvidenceRecords() && null == signers)
			throw new SecSignerException(-1, MessageResources.getText(10090343));
		// concat carries the document for a detached signature or for a check without a signature
		// file.
		byte[] concat = null;
		try {
			if (null != signature && StringEncoding.isPdf(signature))
				container = new PdfSignature(signature);
			else if (null != signature && StringEncoding.isXml(signature, null))
				container = new XadesSignature(XmlReader.parse(signature), record.getXmlDSigNodePath());
			else if (null != signature && StringEncoding.isPkcs7(signature))
				container = new Pkcs7Signature(signature);
			else if (null != signature) {
				container = new DetachedSignature(signature);
				concat = document;
			} else
				concat = document;
		} catch (Exception e) {
			Log.exception(e);
			return status = -2;
		}
		// Die OCSP-Antwort des Eintrags fuer den Unterzeichner; ohne sie wird beim Responder gefragt,
		// wenn die OCSP-Antwort verlangt ist oder die Konfiguration online pruefen laesst (ocspOnline).
		OcspClient ocspClient = null;
		final byte[] ocspResponse = record.getOCSPResponseFirstSigner();
		if (null != ocspResponse || ocspMandatory || Boolean.parseBoolean(config.getProperty("ocspOnline", "false").trim()))
			ocspClient = new OcspClient(config, context.getTrustAnchors(), new RevocationCache()) {
				@Override
				public byte[] getOcspResponse(byte[] certificate) {
					if (null == ocspResponse)
						return super.getOcspResponse(certificate);
					// With the record's own response, the responder is never asked; a response for
					// another serial number gives null.
					return covers(ocspResponse, certificate) ? ocspResponse : null;
				}
			};
		// Without a container, one pass checks the timestamp, evidence records or certificates.
		int count = null == container ? 1 : container.getSignatureCount();
		results = new VerificationResult[count];
		for (int i = 0; i < count; i++) {
			results[i] = SignatureVerifier.verifySignature(context, null == container ? null : signature, container, null, concat, null, null, null, record.getTimestamp(),
					record.getEvidenceRecords(), 0, ocspClient, ocspMandatory, null == ocspResponse, i, record.getXmlDSigNodePath(), signers, false, null, false, false, false, null, null);
			int signatureStatus = toStatus(results[i].getResultCode());
			// When OCSP is mandatory, a valid signature without an OCSP response counts as invalid
			// (2).
			if (1 == signatureStatus && ocspMandatory && null == results[i].getOcspResponse())
				signatureStatus = 2;
			// The first signature sets the status; later ones go through combine.
			status = 0 == i ? signatureStatus : combine(status, signatureStatus);
		}
		// Only a PKCS#7 container fills a missing document in the record, and only after
		// verification.
		if (container instanceof Pkcs7Signature && null == record.getDocument())
			record.setDocument(container.getEmbeddedContent());
		return status;
	}

	/**
	 * @return der Status mehrerer Pruefungen: der erste, der keine Gueltigkeit meldet.
	 */
	static int combine(int status, int next) {
		// Valid statuses pass on to the next one; for example, combine(1, 2) is 2, combine(2, 1)
		// stays 2, and combine(6, 5) is 5.
		return 1 == status || 4 == status || 13 == status || 6 == status ? next : status;
	}

	/**
	 * @return der Status zum Ergebnis des SignatureVerifier.
	 */
	private static int toStatus(int resultCode) {
		// Codes not listed here, including unknown ones, map to -1.
		switch (resultCode) {
		case 1:
		case 4:
		case 5:
		case 13:
		case 14:
			return resultCode;
		case 2:
		case 3:
		case 7:
		case 10:
		case -4:
			return 2;
		case -2:
		case -8:
			return -2;
		default:
			return -1;
		}
	}

	/** @return ob die OCSP-Antwort eine Auskunft ueber das Zertifikat (seine Seriennummer) enthaelt. */
	private static boolean covers(byte[] response, byte[] certificate) {
		// Any parse error counts as not covered and logs a warning.
		try {
			BigInteger serial = new X509CertificateHolder(certificate).getSerialNumber();
			for (OcspResponse.SingleResponse single : new OcspResponse(response).getResponses())
				if (single.getCertId().getSerialNumber().equals(serial))
					return true;
		} catch (Exception e) {
			Log.warn("Cannot read the OCSP response: " + e.getMessage());
		}
		return false;
	}

	private static boolean isEnveloped(byte[] data) {
		try {
			// Null or unparseable data counts as not enveloped.
			return null != data && null != new CMSEnvelopedData(data).getRecipientInfos();
		} catch (CMSException | RuntimeException e) {
			return false;
		}
	}

	private static boolean isSignature(byte[] data) {
		try {
			return null != new CMSSignedData(data).getSignerInfos();
		} catch (CMSException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * Entschluesselt die Daten mit dem Schluessel der Karte; fragt ihre PIN ab.
	 *
	 * @throws SecSignerException wenn es keinen Schluessel gibt, die Daten nicht fuer ihn sind oder
	 *             der Benutzer abbricht.
	 */
	private byte[] decrypt(byte[] enveloped) throws SecSignerException {
		// Only a software key card can decrypt; any other card, or none at all, gives -2.
		if (!(card instanceof SoftKeyCard))
			throw new SecSignerException(-2, MessageResources.getText(10090020));
		try {
			if (card.hasPin()) {
				char[] pin = new WindowDialogFactory().askPin(null, MessageResources.getText(10090340));
				// A cancelled PIN dialog gives -1.
				if (null == pin)
					throw new SecSignerException(-1, MessageResources.getText(10090341));
				card.verifyPin(new String(pin).getBytes(StandardCharsets.UTF_8));
			}
			// The sign units are tried in order. The first that yields plain data wins, and if
			// none does the result is -2.
			for (SignatureUnit unit : card.getSignUnits()) {
				byte[] plain = ((SoftKeyCard) card).decrypt(unit, enveloped);
				if (null != plain)
					return plain;
			}
		} catch (CardException e) {
			throw new SecSignerException(-2, e.getMessage());
		}
		throw new SecSignerException(-2, MessageResources.getText(10090342));
	}

	/**
	 * @return der Bericht aller Signaturen, als HTML.
	 */
	String getHtmlReport() {
		Vector<VerificationMessage> merged = new Vector<VerificationMessage>();
		for (int i = 0; i < results.length; i++)
			SignatureVerifier.addMessages(merged, results[i].getReport(), i, results.length);
		// A single signature uses its own report; several use the merged one, where each message
		// carries its signature index.
		return SignatureVerifier.buildHtmlReport(1 == results.length ? results[0].getReport() : merged, "de");
	}
}
