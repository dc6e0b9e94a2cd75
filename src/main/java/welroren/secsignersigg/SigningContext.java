package welroren.secsignersigg;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.Log;

/**
 * Der Kontext eines Laufs der Signatur-Sequenz: die Sitzung, die Eintraege mit ihren Dokumenten,
 * die Empfaengerzertifikate, der gewaehlte Eintrag; er signiert (CMS) und verschluesselt die
 * Eintraege fuer die Seiten.
 */
public class SigningContext {
	private final Window parent;
	private SigningSession session;
	private SignatureRecord[] records;
	private byte[][] cipherCerts;
	private int selectedRecord;

	public SigningContext(Window parent) {
		this.parent = parent;
	}

	/**
	 * Legt fest, womit die Sequenz arbeitet. Ein Schluessel mit Zertifikat wird zur Karte der
	 * Sitzung (ein Software-Schluessel ohne PIN); die Attributzertifikate kommen in ihre Liste.
	 *
	 * @param cipherCerts die Zertifikate (DER) der Empfaenger, fuer die Signatur und Dokument
	 *            verschluesselt werden, oder null
	 * @param signatureKey der private Schluessel (PKCS#8, DER), oder null fuer die Karte der
	 *            Sitzung
	 * @param signatureCert das Zertifikat (DER) zum Schluessel
	 * @param attributeCerts Attributzertifikate (DER), die in die Signaturen kommen, oder null
	 * @throws SecSignerException wenn Schluessel oder Zertifikate ungueltig sind oder es keinen
	 *             Schluessel gibt.
	 */
	public void initialize(SigningSession session, SignatureConfig config, SignatureRecord[] records, byte[][] cipherCerts, byte[] signatureKey, byte[] signatureCert,
	        byte[][] attributeCerts) throws SecSignerException {
		this.session = session;
		this.records = records;
		this.cipherCerts = cipherCerts;
		// Parsed here only so that bad recipient certificates fail initialize rather than the
		// later encryption; the result is discarded.
		if (null != cipherCerts)
			CmsBuilder.parseCertificates(cipherCerts);
		// Key and certificate come as a pair; either one alone is rejected, and neither means the
		// card already in the session is used.
		if (null != signatureKey || null != signatureCert) {
			if (null == signatureKey || null == signatureCert)
				throw new SecSignerException(-1, "SignatureKey and SignatureCert must be given together.");
			try {
				// setCard also resets the session's unit index to 0 and drops its cached
				// certificates.
				session.setCard(new SoftKeyCard(signatureKey, signatureCert));
			} catch (CardException e) {
				throw new SecSignerException(-1, e.getMessage());
			}
		}
		if (null != attributeCerts)
			for (byte[] attributeCert : attributeCerts)
				session.addAttributeCertificate(attributeCert);
		// In verify mode a session without a usable card is accepted; signing needs a card with at
		// least one signing unit.
		if (!session.isReady() && !config.isVerifyMode())
			throw new SecSignerException(-1, welroren.secsignerext.MessageResources.getText(10090020));
	}

	public Window getParent() {
		return parent;
	}

	public SigningSession getSession() {
		return session;
	}

	public SignatureRecord[] getSignatureRecords() {
		return records;
	}

	/**
	 * @return die Empfaengerzertifikate, oder keine.
	 */
	public X509Certificate[] getCipherCertificates() {
		try {
			// Parse errors give the same empty array as no recipients; initialize has already
			// rejected unparsable ones.
			return null == cipherCerts ? new X509Certificate[0] : CmsBuilder.parseCertificates(cipherCerts);
		} catch (SecSignerException e) {
			return new X509Certificate[0];
		}
	}

	/**
	 * @return die in der Pruef-Sequenz gewaehlte Signatur; beim Signieren keine (null).
	 */
	public SelectedSignature getSelectedSignature() {
		return null;
	}

	public void setSelectedRecord(int index) {
		selectedRecord = index;
	}

	/**
	 * @return die Vorgaben fuer das sichtbare Feld einer PDF-Signatur.
	 */
	public PDFAnnotationDataItem getPdfAnnotationDefaults() {
		return new PDFAnnotationDataItem();
	}

	/**
	 * @return das Dokument des gewaehlten Eintrags als XML, oder null, wenn er keines hat.
	 * @throws Exception wenn das Dokument kein XML ist.
	 */
	public Document getXmlDocument() throws Exception {
		// selectedRecord starts at 0 and is not range-checked here.
		byte[] document = records[selectedRecord].getDocument();
		if (null == document)
			return null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// A document that declares a DOCTYPE fails to parse instead of having its DTD or entities
		// processed.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(document));
	}

	/**
	 * @return das Dokument des Eintrags: seine Bytes, sonst sein Datenstrom (dann gelesen und
	 *         geschlossen), sonst der Inhalt seiner alten Signatur; oder null.
	 */
	byte[] getDocument(SignatureRecord record) throws SecSignerException {
		// The stream is read once, and the bytes are cached in the record with the stream cleared,
		// so later calls use the bytes.
		if (null == record.getDocument() && null != record.getDocumentStream())
			try (InputStream in = record.getDocumentStream()) {
				record.setDocument(in.readAllBytes());
				record.setDocumentStream(null);
			} catch (IOException e) {
				throw new SecSignerException(-1, "Cannot read the document: " + e);
			}
		// The content of the old signature is returned but not stored back in the record.
		if (null == record.getDocument() && null != record.getOldSignature())
			return CmsBuilder.getContent(record.getOldSignature());
		return record.getDocument();
	}

	/**
	 * Signiert alle Eintraege mit der gewaehlten Signiereinheit: Format 0 als CMS-Signatur, die
	 * das Dokument enthaelt; ein Eintrag mit alter Signatur wird gegengezeichnet und behaelt ihre
	 * Form (mit oder ohne Dokument). Bei den Formaten 1 und 2 ist das Dokument ein DigestInfo und
	 * die Signatur die blosse PKCS#1-Signatur darueber mit dem Signatur- bzw.
	 * Authentisierungsschluessel der Karte.
	 *
	 * @param pin die PIN (UTF-8), oder null fuer eine Karte ohne PIN
	 * @throws PinException wenn die PIN falsch ist.
	 */
	public void sign(byte[] pin) throws CardException, SecSignerException {
		Card card = session.getCard();
		SignatureUnit unit = session.getSelectedSignUnit();
		// The PIN is checked first because a key-store card cannot give its certificate before the
		// PIN is verified.
		card.verifyPin(pin);
		X509Certificate cert = card.getCertificate(unit);
		if (null == cert)
			throw new SecSignerException(-1, "No certificate for " + unit.getName());
		// Collected once and passed to every CMS and PDF signature of this run.
		List<byte[]> attributeCerts = new ArrayList<>();
		if (null != session.getAttributeEntries())
			for (SignUnit entry : session.getAttributeEntries())
				attributeCerts.add(entry.getEncoded());
		for (SignatureRecord record : records) {
			int format = record.getSignatureFormatType();
			// Formats 3 and 4 get no document check here; their signers take the whole record.
			if (format == 3) {
				PdfSigner.sign(record, card, unit, cert, attributeCerts);
				continue;
			}
			if (format == 4) {
				record.setSignature(XmlDSigBuilder.sign(card, unit, cert, record));
				continue;
			}
			// Only formats 0 to 2 remain below.
			if (format < 0 || format > 2)
				throw new SecSignerException(-1, "Signature format " + format + " is not supported.");
			byte[] document = getDocument(record);
			if (null == document)
				throw new SecSignerException(-1, "No document to sign.");
			if (format != 0) {
				// Format 1 uses the nonRepudiation key, format 2 the digitalSignature key.
				// NONEwithRSA does not hash, so the document must already be the DigestInfo.
				record.setSignature(card.sign(keyFor(card, format == 1 ? 1 : 0, unit), document, "NONEwithRSA"));
				continue;
			}
			byte[] old = record.getOldSignature();
			// Encapsulate when there is no old signature or the old one carries its content, so a
			// detached old signature stays detached.
			boolean encapsulate = null == old || null != CmsBuilder.getContent(old);
			String algorithm = CmsBuilder.signatureAlgorithm(cert, record.getHashAlgorithm(), record.isPssPadding());
			// null counts as include; only an explicit FALSE leaves the certificate out.
			boolean includeCert = !Boolean.FALSE.equals(record.getIncludeSignersCertificate());
			// addedData[0] is signed with the document, addedData[1] is added unsigned.
			record.setSignature(CmsBuilder.sign(card, unit, cert, document, old, encapsulate, algorithm, includeCert, attributeCerts, session.getAddedData()[0], session.getAddedData()[1]));
			Log.info("Signed a document of " + document.length + " bytes with " + algorithm + ".");
		}
		// Set only after every record is signed; an exception leaves the previous value.
		session.setSigningCertificate(cert);
	}

	/**
	 * @param keyUsageBit 1 (nonRepudiation) fuer den Signaturschluessel, 0 (digitalSignature)
	 *            fuer den Authentisierungsschluessel
	 * @return die Einheit, deren Zertifikat diese Verwendung hat, unter mehreren die mit den
	 *         wenigsten der Verwendungen 0 bis 2; sonst die gewaehlte (ein Software-Schluessel hat
	 *         einen Schluessel fuer alles).
	 */
	static SignatureUnit keyFor(Card card, int keyUsageBit, SignatureUnit selected) throws CardException {
		SignatureUnit[] units = card.getSignUnits();
		X509Certificate[] certificates = card.getCertificates();
		// Matches by identity, so units and certificates must come from the card in the same
		// order. With no certificate for that usage, the selected unit is kept.
		X509Certificate best = SecSigner.forKeyUsage(certificates, keyUsageBit);
		for (int i = 0; i < units.length; i++)
			if (null != best && best == certificates[i])
				return units[i];
		return selected;
	}

	/**
	 * Verschluesselt Signatur und Dokument jedes Eintrags fuer die Empfaenger, wenn es welche gibt.
	 */
	public void encryptRecords() throws SecSignerException {
		// Without recipients the records stay unencrypted. Otherwise the ciphered forms are set
		// beside the plain signature and document, which remain.
		if (null == cipherCerts || cipherCerts.length == 0)
			return;
		for (SignatureRecord record : records) {
			if (null != record.getSignature())
				record.setSignatureCiphered(CmsBuilder.encrypt(record.getSignature(), cipherCerts));
			if (null != record.getDocument())
				record.setDocumentCiphered(CmsBuilder.encrypt(record.getDocument(), cipherCerts));
		}
	}
}
