/*
 * Exercises SecSigner.verify and verifyCertificate, SignatureVerifier.verifySignature and
 * SignatureCheck against signatures, certificates, time stamps, OCSP responses and evidence
 * records, all made by one shared fixture. Before each test a fresh SecSigner is built from a
 * config that trusts the fixture's CA, and the verify helper wraps a call for a single record,
 * returning only the status number. Most tests compare that number for an unchanged and a changed
 * input. Two tests also work the verify pages from a background call, one of them against a local
 * OCSP responder process.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SecSigner.verify with the SignatureVerifier: CMS signatures against the trust anchor of the
 * config, a lone certificate, a content time stamp, a given OCSP response and an evidence record.
 */
class SignatureVerifyTest {
	/**
	 * Static, so the key pairs and certificates are made once for the class; each test still gets
	 * its own folder and signer.
	 */
	private static final SigningFixture KEYS = new SigningFixture();
	/**
	 * The two documents differ in one character, so a signature or time stamp over one must fail
	 * for the other.
	 */
	private final byte[] document = "Rechnung 4711".getBytes(StandardCharsets.UTF_8);
	private final byte[] changed = "Rechnung 4712".getBytes(StandardCharsets.UTF_8);
	private SecSigner signer;
	@TempDir
	Path folder;

	@BeforeEach
	void trustTheTestCa() throws Exception {
		signer = new SecSigner(null, KEYS.trustingCa(folder), folder.toString());
	}

	/**
	 * Passes one record plus the OCSP flag; the other arguments stay fixed, and only the overall
	 * status is returned.
	 */
	private int verify(SignatureRecord record, boolean ocspMandatory) throws Exception {
		return signer.verify(new SignatureRecord[] { record }, null, true, false, ocspMandatory, false).getStatus();
	}

	private static SignatureRecord record(byte[] signature, byte[] document) {
		SignatureRecord record = new SignatureRecord();
		record.setSignature(signature);
		record.setDocument(document);
		return record;
	}

	@Test
	void detachedSignatureIsValidForItsDocumentOnly() throws Exception {
		// Passing false gives a detached signature, and the record carries the document
		// separately: status 1 for the signed text, 2 for the changed one.
		byte[] signature = KEYS.cms(document, false, KEYS.signerKeys, KEYS.signerCert);
		assertEquals(1, verify(record(signature, document), false));
		assertEquals(2, verify(record(signature, changed), false));
	}

	@Test
	void attachedSignatureGivesItsDocumentAndNeedsATrustedCa() throws Exception {
		// The record holds an attached signature and no document, and verify fills the record's
		// document from the signature.
		SignatureRecord record = record(KEYS.cms(document, true, KEYS.signerKeys, KEYS.signerCert), null);
		assertEquals(1, verify(record, false));
		assertArrayEquals(document, record.getDocument());

		KeyPair otherCa = KEYS.receiverKeys;
		// This certificate is for the same signer key but issued with the receiver key, so it does
		// not chain to the trusted test CA, and the same attached signature gives status 2.
		X509Certificate stranger = SigningFixture.certificate("CN=Fremder", KEYS.signerKeys, "CN=Empfänger", otherCa.getPrivate(), false);
		assertEquals(2, verify(record(KEYS.cms(document, true, KEYS.signerKeys, stranger), null), false));
	}

	@Test
	void loneCertificateIsValidWhenItChainsToATrustAnchor() throws Exception {
		// The signer certificate issued by the test CA gives 4 and the receiver certificate gives
		// 5.
		assertEquals(4, signer.verifyCertificate(KEYS.signerCert.getEncoded(), false).getStatus());
		assertEquals(5, signer.verifyCertificate(KEYS.receiverCert.getEncoded(), false).getStatus());
	}

	@Test
	void contentTimeStampMustMatchTheDocument() throws Exception {
		// The record holds only a document and a content time stamp: 13 for the stamped bytes, and
		// 14 once the document changes.
		SignatureRecord record = record(null, document);
		record.setTimestamp(KEYS.timeStamp(document));
		assertEquals(13, verify(record, false));
		record.setDocument(changed);
		assertEquals(14, verify(record, false));
	}

	@Test
	void givenOcspResponseDecidesAndIsMandatoryWhenAsked() throws Exception {
		byte[] signature = KEYS.cms(document, false, KEYS.signerKeys, KEYS.signerCert);
		SignatureRecord record = record(signature, document);
		// With OCSP mandatory and no response given, the status is 2. A response made with false
		// for the signer certificate gives 1, and one made with true gives 2 even when OCSP is not
		// mandatory.
		assertEquals(2, verify(record, true));
		record.setOCSPResponseFirstSigner(KEYS.ocsp(KEYS.signerCert, false));
		assertEquals(1, verify(record, true));
		record.setOCSPResponseFirstSigner(KEYS.ocsp(KEYS.signerCert, true));
		assertEquals(2, verify(record, false));
	}

	@Test
	void responderIsAskedWhenOcspIsMandatoryOrOnlineAndTheOcspPageShowsItsAnswer() throws Exception {
		// Starts an OCSP responder process on a free local port, signing with the CA keystore and
		// given a list that ends with the revoked certificate's serial in hex. The finally block
		// destroys the process and waits for it.
		int port = SigningFixture.freePort();
		Properties config = KEYS.trustingCa(folder);
		config.setProperty("ocspResponderUrl", "http://127.0.0.1:" + port + "/");
		X509Certificate revoked = SigningFixture.certificate("CN=Max Gesperrt", KEYS.receiverKeys, "CN=Test CA", KEYS.caKeys.getPrivate(), false);
		Process responder = SigningFixture.startStandIn("OcspResponder.java", String.valueOf(port), KEYS.writeCaKeyStore(folder).toString(), SigningFixture.PIN, "12ab," + revoked.getSerialNumber().toString(16));
		try {
			signer = new SecSigner(null, config, folder.toString());
			// With OCSP mandatory, verify asks the responder, which answers for the signer
			// certificate: status 1.
			assertEquals(1, verify(record(KEYS.cms(document, false, KEYS.signerKeys, KEYS.signerCert), document), true));
			// With ocspOnline set, the responder is asked even without mandatory, and the
			// certificate on its list gives 2. The SecSigner is built again after each config
			// change.
			config.setProperty("ocspOnline", "true");
			signer = new SecSigner(null, config, folder.toString());
			assertEquals(2, verify(record(KEYS.cms(document, false, KEYS.receiverKeys, revoked), document), false));

			SignatureRecord good = record(KEYS.cms(document, false, KEYS.signerKeys, KEYS.signerCert), document);
			// The last argument true opens the verify pages. The test moves from the signers page
			// to the OCSP page, reads the shown responder, status and date, then goes back and on
			// to finish with status 1.
			Future<Integer> status = SigningFixture.inBackground(() -> signer.verify(new SignatureRecord[] { good }, null, false, false, false, true).getStatus());
			SigningFixture.waitFor("signers");
			SigningFixture.click("next");
			SigningFixture.click("ocsp");
			String shown = SigningFixture.text("ocsp");
			// Formats today's date as dd.MM.yyyy to match the "Stand vom:" line of the OCSP page.
			String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
			assertTrue(shown.contains("Responder: CN=Test CA") && shown.contains("Status: Das Zertifikat ist nicht gesperrt.") && shown.contains("Stand vom: " + today), shown);
			SigningFixture.click("previous");
			SigningFixture.click("next");
			assertEquals(1, status.get(30, TimeUnit.SECONDS));
		} finally {
			responder.destroy();
			responder.waitFor();
		}
	}

	/**
	 * Calls SignatureVerifier directly, with the sub-CA given as an extra signer certificate and a
	 * checker that reports a revocation date only for the signer certificate. The result code must
	 * be 7, and the report must hold exactly one message with code 4004.
	 */
	@Test
	void signerRevokedByTheStatusSourceStaysRevokedWhenItsCaIsGood() throws Exception {
		X509Certificate subCa = SigningFixture.certificate("CN=Sub CA", KEYS.receiverKeys, "CN=Test CA", KEYS.caKeys.getPrivate(), true);
		X509Certificate signerCert = SigningFixture.certificate("CN=Erika Mustermann", KEYS.signerKeys, "CN=Sub CA", KEYS.receiverKeys.getPrivate(), false);
		byte[] revoked = signerCert.getEncoded();
		// The checker compares the encoded certificate bytes it receives; every other certificate
		// gets a null revocation date.
		AttributeCertChecker checker = cert -> new AttributeCertStatus() {
			public Date getRevocationDate() {
				return Arrays.equals(revoked, cert) ? new Date() : null;
			}

			public String getStatus() {
				return "Status";
			}
		};
		VerificationResult result = SignatureVerifier.verifySignature(ValidationContext.fromConfig(KEYS.trustingCa(folder), folder.toString()), KEYS.cms(document, true, KEYS.signerKeys, signerCert),
				null, null, null, null, null, null, null, null, null, 0, null, false, false, checker, null, 0, null, new SignerCertificate[] { new SignerCertificate(subCa.getEncoded()) }, false, null,
				false, null, false, false, false, false, false, null, null);
		assertEquals(7, result.getResultCode());
		assertEquals(1, result.getReport().stream().filter(message -> 4004 == message.getCode()).count());
	}

	/**
	 * SignatureCheck returns 1 for an evidence record over the signature, and its report confirms
	 * the signature. An evidence record over the document instead is reported as invalid, and the
	 * check's status field must not be -2.
	 */
	@Test
	void evidenceRecordIsCheckedAndReported() throws Exception {
		byte[] signature = KEYS.cms(document, true, KEYS.signerKeys, KEYS.signerCert);
		SignatureRecord record = record(signature, null);
		record.setEvidenceRecords(new byte[][] { KEYS.evidenceRecord(signature) });
		SignatureCheck check = new SignatureCheck(ValidationContext.fromConfig(KEYS.trustingCa(folder), folder.toString()), new Properties(), null, false, null);
		assertEquals(1, check.check(record));
		String report = check.getHtmlReport();
		assertTrue(report.contains("Evidence Records bestätigen die Signatur seit"), report);

		record.setEvidenceRecords(new byte[][] { KEYS.evidenceRecord(document) });
		check.check(record);
		assertTrue(check.getHtmlReport().contains("Ein Evidence Record ist ungültig."));
		assertNotEquals(-2, check.status);
	}

	/**
	 * The ciphered document is made for the signer certificate, whose key is in the configured
	 * soft keystore. After the PIN is typed, Enter is simulated with postActionEvent on the event
	 * thread, and verify returns 6 with the decrypted document placed in the record.
	 */
	@Test
	void dataEncryptedForTheOwnKeyIsDecryptedWithItsPin() throws Exception {
		Properties config = KEYS.trustingCa(folder);
		config.setProperty("softKeyStore", KEYS.writeKeyStore(folder).toString());
		SecSigner own = new SecSigner(null, config, folder.toString());
		SignatureRecord record = new SignatureRecord();
		record.setDocumentCiphered(CmsBuilder.encrypt(document, new byte[][] { KEYS.signerCert.getEncoded() }));
		Future<Integer> status = SigningFixture.inBackground(() -> own.verify(new SignatureRecord[] { record }, null, false, false, false, false).getStatus());
		SigningFixture.type("pin", SigningFixture.PIN);
		SwingUtilities.invokeAndWait(((JTextField) SigningFixture.waitFor("pin"))::postActionEvent);
		assertEquals(6, status.get(30, TimeUnit.SECONDS));
		assertArrayEquals(document, record.getDocument());
	}

	/**
	 * A PDF signed over SOAP verifies with 1; writing '7' twelve bytes past the first "/MediaBox"
	 * changes a byte the signature covers and gives 2. The signed XML gets the same check by
	 * replacing "Betrag 100".
	 */
	@Test
	void pdfAndXmlSignedBySoapSignAreValidUntilChanged() throws Exception {
		byte[] pdf = KEYS.soapSign("<t:Document>" + Base64.getEncoder().encodeToString(SigningFixture.pdf(null, "Rechnung")) + "</t:Document><t:SignatureFormatType>3</t:SignatureFormatType>");
		assertEquals(1, verify(record(pdf, null), false));
		// ISO-8859-1 maps each byte to exactly one char, so the index found in the string is the
		// same index in the byte array.
		int box = new String(pdf, StandardCharsets.ISO_8859_1).indexOf("/MediaBox");
		pdf[box + 12] = (byte) '7';
		assertEquals(2, verify(record(pdf, null), false));

		byte[] xml = KEYS.soapSign("<t:Document>" + Base64.getEncoder().encodeToString(XmlSignTest.INVOICE.getBytes(StandardCharsets.UTF_8)) + "</t:Document><t:SignatureFormatType>4</t:SignatureFormatType>");
		assertEquals(1, verify(record(xml, null), false));
		assertEquals(2, verify(record(new String(xml, StandardCharsets.UTF_8).replace("Betrag 100", "Betrag 999").getBytes(StandardCharsets.UTF_8), null), false));
	}
}
