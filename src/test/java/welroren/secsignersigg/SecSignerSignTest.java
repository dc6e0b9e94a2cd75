/*
 * Runs SecSigner's sign and encryptDataOnly against a fixture key and checks the CMS output with
 * Bouncy Castle. makeSigner builds a single signer from a config that names receiver.cer as
 * encryption certificate, and every test shares it. Signing tests run sign on a background thread
 * and drive the pages from the test thread with waitFor, click and type. Results come back in the
 * records themselves, read after the Future completes; a record whose sequence fails keeps a null
 * signature.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.signFromSignPage;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.type;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Signs through SecSigner and its real dialogs with a PKCS#12 soft key named in the config, working
 * the pages as a user does, and checks the results with Bouncy Castle.
 */
class SecSignerSignTest {
	/**
	 * makeSigner writes receiver.cer into this directory, and the config names the file without a
	 * folder, so it must be found here.
	 */
	@TempDir
	static Path folder;
	static SigningFixture keys;
	/**
	 * Shared by all tests; after signing, its getSigningCert and getDecryptCert state is read.
	 */
	static SecSigner signer;

	@BeforeAll
	static void makeSigner() throws Exception {
		keys = new SigningFixture();
		Properties config = new Properties();
		// The receiver certificate written here is the recipient the config names, which
		// encryptDataOnly uses when it is given null certificates.
		Files.write(folder.resolve("receiver.cer"), keys.receiverCert.getEncoded());
		config.setProperty("encryptionCertificates", "receiver.cer");
		signer = keys.signer(folder, config);
	}

	/**
	 * Encodes the document text as UTF-8. Every call here passes format type 0, which the first
	 * test shows keeps the document inside the signature.
	 */
	private static SignatureRecord record(String document, int formatType) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(document.getBytes(StandardCharsets.UTF_8));
		record.setSignatureFormatType(formatType);
		return record;
	}

	/**
	 * A null cipherCerts means no encryption; a non-null array makes sign also fill the ciphered
	 * signature and document.
	 */
	private static Future<Void> sign(SignatureRecord[] records, byte[][] cipherCerts) {
		return inBackground(() -> {
			signer.sign(records, cipherCerts, null, null, null, true);
			return null;
		});
	}

	/**
	 * Record 0 asks for SHA-512 without PSS, and record 1 for "autoselect" with PSS, which the
	 * assertions show resolves to SHA-256 here. Both signatures must verify against their
	 * documents with one signer each, and afterwards the signer reports the fixture's signer
	 * certificate as both its signing and its decryption certificate.
	 */
	@Test
	void twoDocumentsInOneSequenceGetSignaturesThatVerifyAndCarryTheSignersCertificate() throws Exception {
		SignatureRecord[] records = { record("Vertrag", 0), record("Anlage", 0) };
		records[0].setHashAlgorithm("SHA-512");
		records[1].setHashAlgorithm("autoselect");
		records[1].setPssPadding(true);
		Future<Void> done = sign(records, null);
		signThrough(SigningFixture.PIN);
		done.get(30, TimeUnit.SECONDS);

		SignerInformation first = keys.verify(records[0].getSignature(), records[0].getDocument(), 1).get(0);
		SignerInformation second = keys.verify(records[1].getSignature(), records[1].getDocument(), 1).get(0);
		assertTrue(null != new CMSSignedData(records[0].getSignature()).getSignedContent(), "format 0 holds the document");
		assertEquals(NISTObjectIdentifiers.id_sha512.getId(), first.getDigestAlgOID());
		assertNotEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), first.getEncryptionAlgOID());
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), second.getDigestAlgOID());
		assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), second.getEncryptionAlgOID());
		assertTrue(null != first.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime));
		assertArrayEquals(keys.signerCert.getEncoded(), signer.getSigningCert());
		assertArrayEquals(keys.signerCert.getEncoded(), signer.getDecryptCert());
	}

	/**
	 * The old signature comes from another key over the same document. Co-signing must keep it, so
	 * verify expects two signers, and because that signature is detached the result stays
	 * detached.
	 */
	@Test
	void documentWithASignatureIsCoSignedAndBothSignaturesVerify() throws Exception {
		SignatureRecord record = record("Beschluss", 0);
		record.setOldSignature(keys.otherSignature(record.getDocument()));

		Future<Void> done = sign(new SignatureRecord[] { record }, null);
		signThrough(SigningFixture.PIN);
		done.get(30, TimeUnit.SECONDS);

		keys.verify(record.getSignature(), record.getDocument(), 2);
		assertNull(new CMSSignedData(record.getSignature()).getSignedContent(), "a detached signature stays detached");
	}

	/**
	 * Works the pages by hand to check that the receivers page lists exactly the one given
	 * certificate. The receiver's key must then decrypt the ciphered signature and the ciphered
	 * document back to the plain ones.
	 */
	@Test
	void withCipherCertificatesTheReceiverDecryptsSignatureAndDocument() throws Exception {
		SignatureRecord record = record("Geheim", 0);
		Future<Void> done = sign(new SignatureRecord[] { record }, new byte[][] { keys.receiverCert.getEncoded() });
		waitFor("signUnits");
		click("next");
		type("pin", SigningFixture.PIN);
		click("next");
		waitFor("signatures");
		click("next");
		assertEquals(1, ((JList<?>) waitFor("receivers")).getModel().getSize());
		click("next");
		done.get(30, TimeUnit.SECONDS);

		assertArrayEquals(record.getSignature(), keys.decrypt(record.getSignatureCiphered()));
		assertArrayEquals(record.getDocument(), keys.decrypt(record.getDocumentCiphered()));
	}

	/**
	 * Covers encryptDataOnly for bytes with given certificates, for bytes with null (which falls
	 * back to receiver.cer from the config), and for a record that names a file, whose result
	 * lands in getDocumentCiphered.
	 */
	@Test
	void encryptOnlyGivesDataTheReceiverDecrypts() throws Exception {
		byte[] data = "nur verschlüsselt".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, keys.decrypt(signer.encryptDataOnly(data, new byte[][] { keys.receiverCert.getEncoded() })));
		assertArrayEquals(data, keys.decrypt(signer.encryptDataOnly(data, null)), "the configured recipients");
		Path file = Files.write(folder.resolve("brief.txt"), data);
		SignatureRecord record = new SignatureRecord();
		record.setDocumentFileName(file.toString());
		signer.encryptDataOnly(record, new byte[][] { keys.receiverCert.getEncoded() });
		assertArrayEquals(data, keys.decrypt(record.getDocumentCiphered()));
	}

	/**
	 * A wrong PIN shows catalogue text 10090050 in the status, clears the PIN field and leaves the
	 * record unsigned. The sequence stays open, so signFromSignPage can retry with the right PIN
	 * on the same page.
	 */
	@Test
	void wrongPinIsRefusedOnTheSignPageAndTheSequenceGoesOn() throws Exception {
		SignatureRecord record = record("Antrag", 0);
		Future<Void> done = sign(new SignatureRecord[] { record }, null);
		waitFor("signUnits");
		click("next");
		type("pin", "000000");
		click("next");
		assertEquals(welroren.secsignerext.MessageResources.getText(10090050), text("status"));
		assertEquals("", text("pin"));
		assertNull(record.getSignature());
		signFromSignPage(SigningFixture.PIN);
		done.get(30, TimeUnit.SECONDS);
		keys.verify(record.getSignature(), record.getDocument(), 1);
	}

	/**
	 * Cancel on the first page makes sign throw SecSignerException, which reaches the test wrapped
	 * in ExecutionException from the Future. An empty record array also throws when sign is called
	 * directly on the test thread.
	 */
	@Test
	void cancellingTheSequenceMakesSignThrowAndNoRecordsAreRefused() throws Exception {
		SignatureRecord record = record("Entwurf", 0);
		Future<Void> done = sign(new SignatureRecord[] { record }, null);
		waitFor("signUnits");
		click("cancel");
		ExecutionException failure = assertThrows(ExecutionException.class, () -> done.get(30, TimeUnit.SECONDS));
		assertInstanceOf(SecSignerException.class, failure.getCause());
		assertNull(record.getSignature());

		assertThrows(SecSignerException.class, () -> signer.sign(new SignatureRecord[0], null, null, null, null, true));
	}
}
