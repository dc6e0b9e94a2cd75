/*
 * Drives SecSignerAdapter end to end through the Caller subclass, using one properties file
 * written into the JUnit temporary folder before any test runs, which names the SmartCardStub card
 * class, its key stores and the encryption certificate. Each test starts a blocking adapter call
 * on a background thread with inBackground. It answers the Swing pages that call opens through the
 * fixture's waitFor, click and signThrough helpers, and only then reads the Future, with a
 * 30-second limit. Results are checked against the fixture's keys: CMS envelopes are decrypted,
 * raw signatures are verified after byte reversal, and the codes of verify, verifyPdfaCompliance
 * and dragAndDrop are compared.
 */
package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.PIN;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.awt.Dialog;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsigner.ext.SecSignerAdapter;
import welroren.secsignerext.Version;

/**
 * SecSignerAdapter as a program uses it, with the stand-in smart card (stubs/SmartCardStub.java)
 * named in the properties file; the adapter's protected members through a subclass of the caller.
 */
class AdapterTest {
	@TempDir
	static Path folder;
	/**
	 * Set once in card() and read by every test for the expected certificates and key pairs.
	 */
	static SigningFixture keys;
	/**
	 * Element 0 of what writeStandInCard returns; initSmartCard must return it as its second
	 * certificate.
	 */
	static X509Certificate authCert;
	/**
	 * Element 1 of what writeStandInCard returns; initSmartCard must return it as its third
	 * certificate, and saveEncryptCertificate must write it.
	 */
	static X509Certificate encCert;
	/**
	 * Full path of the properties file that card() stores; every Caller passes it to the adapter.
	 */
	static String propertiesFile;

	/** A caller's subclass that reaches the adapter's protected members. */
	static class Caller extends SecSignerAdapter {
		/**
		 * The overrides may be null; the first test shows an override of
		 * encryptedFileNameExtensionPreset taking effect on top of the settings read from the
		 * file.
		 */
		Caller(Properties overrides) throws SecSignerException {
			super(folder.toString(), overrides, propertiesFile);
		}

		/**
		 * Wraps the bytes in a single record. The tests expect 1 for a PDF/A with a valid
		 * signature and 2 for the other cases.
		 */
		int pdfa(byte[] pdf) throws SecSignerException {
			return verifyPdfaCompliance(new SignatureRecord[] { record(pdf) });
		}

		/**
		 * Runs in the background because encryptFile opens a save dialog. The test must answer
		 * that dialog with save() before it calls get on the Future.
		 */
		Future<Void> encrypt(Path file) {
			return inBackground(() -> {
				encryptFile(file.toString());
				return null;
			});
		}

		/**
		 * Needs the card to be initialised first, so the test calls it only after initSmartCard
		 * has returned.
		 */
		Future<Void> saveCertificate() {
			return inBackground(() -> {
				saveEncryptCertificate();
				return null;
			});
		}

		/**
		 * Becomes true once close() has disposed the adapter's frame, which makes isDisplayable
		 * return false.
		 */
		boolean closed() {
			return !getFrame().isDisplayable();
		}
	}

	@BeforeAll
	static void card() throws Exception {
		keys = new SigningFixture();
		X509Certificate[] card = keys.writeStandInCard(folder);
		authCert = card[0];
		encCert = card[1];
		// trustingCa supplies the base settings, and the card-specific keys are added to them. The
		// file names below are resolved against the folder that writeStandInCard has just filled.
		Properties config = keys.trustingCa(folder);
		config.setProperty("cardClass", "SmartCardStub");
		config.setProperty("cardStub.signatureKeyStore", "signer.p12");
		config.setProperty("cardStub.authKeyStore", "card-aut.p12");
		config.setProperty("cardStub.decryptCert", "card-enc.cer");
		// The first test decrypts the output of encryptFile with receiverKeys, so this certificate
		// carries that pair's public key.
		config.setProperty("encryptionCertificates", "card-enc.cer");
		propertiesFile = folder.resolve("secsigner.properties").toString();
		// The try-with-resources closes the stream before any test starts, so an adapter never
		// reads a partly written file.
		try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
			config.store(out, null);
		}
	}

	/**
	 * Only the document is set; the signature and the ciphered document stay empty until the
	 * adapter fills them.
	 */
	static SignatureRecord record(byte[] document) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(document);
		return record;
	}

	/** Finishes the card page that initSmartCard (and signRaw) shows. */
	static void finishCardPage() throws Exception {
		waitFor("card");
		click("next");
	}

	/** Chooses the file in the save dialog; returns the name that the dialog suggested. */
	static String save(File file) throws Exception {
		// The cast relies on the component that the fixture finds under this name being the
		// adapter's JFileChooser.
		JFileChooser chooser = (JFileChooser) waitFor("fileChooser");
		// Read before the selection is replaced, because the name returned is the adapter's
		// suggestion, not the file chosen here.
		String suggested = chooser.getSelectedFile().getName();
		// Runs on the event dispatch thread, as Swing requires. approveSelection closes the
		// dialog, which lets the waiting background call go on.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		return suggested;
	}

	static byte[] decrypt(byte[] enveloped, KeyPair recipient) throws Exception {
		// Takes only the first recipient; that is enough because every envelope in these tests is
		// made for exactly one certificate.
		RecipientInformation info = new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients().iterator().next();
		return info.getContent(new JceKeyTransEnvelopedRecipient(recipient.getPrivate()));
	}

	@Test
	void createdFromThePropertiesFileWithOverridesItEncryptsRecordsAndAFileForTheRecipient() throws Exception {
		// The constructor without a properties file argument must throw SecSignerException.
		assertThrows(SecSignerException.class, () -> new SecSignerAdapter(folder.toString(), null));
		Properties overrides = new Properties();
		overrides.setProperty("encryptedFileNameExtensionPreset", ".geheim");
		Caller adapter = new Caller(overrides);
		byte[] letter = "Sehr geehrte Frau Mustermann".getBytes(UTF_8);
		Path plain = Files.write(folder.resolve("brief.txt"), letter);

		Future<Void> encrypted = adapter.encrypt(plain);
		// The suggested name is the plain file's name with the overridden extension appended:
		// brief.txt becomes brief.txt.geheim.
		assertEquals("brief.txt.geheim", save(folder.resolve("verschluesselt.p7m").toFile()));
		encrypted.get(30, TimeUnit.SECONDS);
		assertArrayEquals(letter, decrypt(Files.readAllBytes(folder.resolve("verschluesselt.p7m")), keys.receiverKeys));

		// The second record has no document. The assertion below requires encryptDataOnly to skip
		// it and leave its ciphered document null.
		SignatureRecord[] records = { record(letter), new SignatureRecord() };
		// The recipient here is signerCert, not the configured encryption certificate, so the
		// result is decrypted with signerKeys.
		adapter.encryptDataOnly(records, new byte[][] { keys.signerCert.getEncoded() });
		assertArrayEquals(letter, decrypt(records[0].getDocumentCiphered(), keys.signerKeys));
		assertEquals(null, records[1].getDocumentCiphered());
		adapter.close();
	}

	@Test
	void initSmartCardGivesTheCardsCertificatesAndSignRawSignsWithTheOneAskedFor() throws Exception {
		Caller adapter = new Caller(null);
		Future<byte[][]> init = inBackground(adapter::initSmartCard);
		finishCardPage();
		// The certificates come back in the order signature, authentication, encryption.
		byte[][] certificates = init.get(30, TimeUnit.SECONDS);
		assertArrayEquals(keys.signerCert.getEncoded(), certificates[0]);
		assertArrayEquals(authCert.getEncoded(), certificates[1]);
		assertArrayEquals(encCert.getEncoded(), certificates[2]);

		Future<Void> saved = adapter.saveCertificate();
		save(folder.resolve("karte-enc.cer").toFile());
		saved.get(30, TimeUnit.SECONDS);
		// The saved file must hold exactly the DER encoding of the card's encryption certificate.
		assertArrayEquals(encCert.getEncoded(), Files.readAllBytes(folder.resolve("karte-enc.cer")));

		byte[] message = "Bestellung 4711".getBytes(UTF_8);
		// The certificate passed in selects the key that signs: signerCert selects the signature
		// key and authCert the authentication key, each tried with a different hash.
		assertTrue(verifiesReversed(adapter, "SHA-256", keys.signerCert, message));
		assertTrue(verifiesReversed(adapter, "SHA-1", authCert, message));

		// receiverCert is not on the card, so the adapter shows a "Wrong smart card" message that
		// names the subject. After OK, the Future fails with a SecSignerException wrapped in an
		// ExecutionException.
		Future<byte[]> wrongCard = inBackground(() -> adapter.signRaw(new byte[32], keys.receiverCert.getEncoded()));
		finishCardPage();
		assertEquals("Wrong smart card", ((Dialog) SwingUtilities.getWindowAncestor(waitFor("message"))).getTitle());
		assertTrue(SigningFixture.text("message").contains("CN=Empfänger"), SigningFixture.text("message"));
		click("ok");
		assertInstanceOf(SecSignerException.class, assertThrows(ExecutionException.class, () -> wrongCard.get(30, TimeUnit.SECONDS)).getCause());

		// Element 0 is the modulus in little-endian order. For a 2048-bit key that is 2048 / 8 =
		// 256 bytes, so it is reversed before being read as an unsigned BigInteger.
		byte[][] key = adapter.getPubExpAndKeyFromCert(keys.signerCert.getEncoded());
		BigInteger modulus = ((RSAPublicKey) keys.signerCert.getPublicKey()).getModulus();
		assertEquals(modulus, new BigInteger(1, reverse(key[0])));
		assertEquals(256, key[0].length);
		// Element 1 is a little-endian blob: the ASCII magic "RSA1", the bit length 2048 at offset
		// 4, the exponent 65537 at offset 8, and the same 256 modulus bytes from offset 12, for
		// 268 bytes in all.
		ByteBuffer blob = ByteBuffer.wrap(key[1]).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RSA1", new String(key[1], 0, 4, UTF_8));
		assertEquals(2048, blob.getInt(4));
		assertEquals(65537, blob.getInt(8));
		assertArrayEquals(key[0], java.util.Arrays.copyOfRange(key[1], 12, key[1].length));
		adapter.close();
		assertTrue(adapter.closed());
	}

	/** signRaw of the message's hash; the signature, reversed back, verifies with the certificate. */
	private static boolean verifiesReversed(SecSignerAdapter adapter, String digest, X509Certificate cert, byte[] message) throws Exception {
		// signRaw receives the digest, not the message. The verifier hashes the message itself, so
		// both must use the same algorithm.
		Future<byte[]> signed = inBackground(() -> adapter.signRaw(MessageDigest.getInstance(digest).digest(message), cert.getEncoded()));
		finishCardPage();
		signThrough(PIN);
		// Turns the digest name into a JCA signature name: "SHA-256" becomes "SHA256withRSA" and
		// "SHA-1" becomes "SHA1withRSA".
		Signature verifier = Signature.getInstance(digest.replace("-", "") + "withRSA");
		verifier.initVerify(cert.getPublicKey());
		verifier.update(message);
		// signRaw returns the signature with its bytes in reverse order, so it is turned back
		// before verifying.
		return verifier.verify(reverse(signed.get(30, TimeUnit.SECONDS)));
	}

	/**
	 * Builds a new array and leaves the input unchanged; for example {1, 2, 3} becomes {3, 2, 1},
	 * and an empty array gives an empty array.
	 */
	private static byte[] reverse(byte[] bytes) {
		byte[] reversed = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			reversed[i] = bytes[bytes.length - 1 - i];
		return reversed;
	}

	@Test
	void signMultiSignaturesVerifyAChangedDocumentDoesNotAndALoneCertificateIsChecked() throws Exception {
		Caller adapter = new Caller(null);
		SignatureRecord[] records = { record("Vertrag".getBytes(UTF_8)), record("Anlage".getBytes(UTF_8)) };
		Future<Void> signed = inBackground(() -> {
			// The two nulls leave the other signMulti parameters unset. Both records are signed in
			// one run after a single PIN entry.
			adapter.signMulti(records, null, null);
			return null;
		});
		signThrough(PIN);
		signed.get(30, TimeUnit.SECONDS);
		// With every signature valid, verify returns 1.
		assertEquals(1, adapter.verify(records, null, true, false, false, true));
		byte[] changed = records[1].getSignature();
		// The signature encapsulates the document. ISO_8859_1 maps each byte to one char, so
		// indexOf gives the byte offset of the first "Anlage", and the capital A is changed to 'a'
		// there.
		changed[new String(changed, ISO_8859_1).indexOf("Anlage")] = 'a';
		// Once the signed content no longer matches, verify returns 2.
		assertEquals(2, adapter.verify(records, null, true, false, false, true));
		// With no records and a certificate alone, the signer's certificate gives 4 and the
		// receiver's gives 5. Passing neither records nor certificates throws.
		assertEquals(4, adapter.verify(null, new byte[][] { keys.signerCert.getEncoded() }, true, false, false, false));
		assertEquals(5, adapter.verify(new SignatureRecord[0], new byte[][] { keys.receiverCert.getEncoded() }, true, false, false, false));
		assertThrows(SecSignerException.class, () -> adapter.verify(null, null, true, false, false, false));

		byte[] pdfA = AdapterSignerTest.pdf(true);
		// A PDF/A signed with the signer's key and certificate gives 1.
		assertEquals(1, adapter.pdfa(signedPdf(pdfA, keys.signerKeys, keys.signerCert)));
		// The certificate has the same subject and issuer and is signed with its own private key,
		// so it is self-signed.
		X509Certificate untrusted = SigningFixture.certificate("CN=Max Mustermann", keys.receiverKeys, "CN=Max Mustermann", keys.receiverKeys.getPrivate(), false);
		assertEquals(2, adapter.pdfa(signedPdf(pdfA, keys.receiverKeys, untrusted)), "PDF/A, but its signature is not valid");
		// AdapterSignerTest.pdf(false) is neither PDF/A nor signed, and also gives 2.
		assertEquals(2, adapter.pdfa(AdapterSignerTest.pdf(false)));
		adapter.close();
	}

	/** @return the PDF with a detached CMS signature (an incremental update). */
	private static byte[] signedPdf(byte[] pdf, KeyPair signer, X509Certificate cert) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			// PDFBox passes the bytes covered by the signature's byte range. keys.cms is called
			// with false here, whereas the test below uses true for a .p7s file that carries the
			// document.
			document.addSignature(signature, content -> {
				try {
					return keys.cms(content.readAllBytes(), false, signer, cert);
				} catch (Exception e) {
					// The SignatureInterface callback may throw only IOException, so any other
					// failure is wrapped.
					throw new java.io.IOException(e);
				}
			});
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The incremental save appends the signature after the loaded bytes and leaves them
			// unchanged.
			document.saveIncremental(out);
			return out.toByteArray();
		}
	}

	@Test
	void cardVersionLicenceAndDroppedFilesThatAreVerifiedOrSignedWithTheCardsCertificate() throws Exception {
		Caller adapter = new Caller(null);
		assertEquals("Signaturkarte (Stand-in)", adapter.getCardName());
		// The card number is the signer certificate's serial number in upper-case hexadecimal.
		assertEquals(keys.signerCert.getSerialNumber().toString(16).toUpperCase(), adapter.getCardNumber());
		assertEquals("Kartenleser (Stand-in)", adapter.getCardReaderName());
		assertEquals("1.0", adapter.getCardReaderFirmwareVersion());
		assertEquals(Version.getVersion(), adapter.getVersion());
		// After a licence is set, the signature limit reads -1.
		adapter.setLicence(new byte[] { 1, 2, 3 });
		assertEquals(-1, adapter.getSignatureLimit());

		byte[] document = "Rechnung 4711".getBytes(UTF_8);
		// The .p7s file holds a signature that carries the document, as the true argument to
		// keys.cms requests.
		File signatureFile = Files.write(folder.resolve("rechnung.p7s"), keys.cms(document, true, keys.signerKeys, keys.signerCert)).toFile();
		// dragAndDrop(false) verifies what is dropped; it goes through the chooseSignature,
		// signers and result pages before returning status 1.
		Future<SecSignerVerifyResult> verified = inBackground(() -> adapter.dragAndDrop(false));
		drop(signatureFile);
		waitFor("chooseSignature");
		click("next");
		waitFor("signers");
		click("next");
		assertEquals("Die Signatur ist gültig.", SigningFixture.text("result"));
		click("next");
		assertEquals(1, verified.get(30, TimeUnit.SECONDS).getStatus());

		// The card is initialised before the second drop, because dragAndDrop(true) signs the
		// dropped file with the card's signature certificate.
		Future<byte[][]> init = inBackground(adapter::initSmartCard);
		finishCardPage();
		init.get(30, TimeUnit.SECONDS);
		File documentFile = Files.write(folder.resolve("auftrag.txt"), document).toFile();
		Future<SecSignerVerifyResult> signed = inBackground(() -> adapter.dragAndDrop(true));
		drop(documentFile);
		signThrough(PIN);
		waitFor("signers");
		click("next");
		click("next");
		assertEquals(1, signed.get(30, TimeUnit.SECONDS).getStatus());
		// The signature is written next to the dropped file with ".p7s" appended, and keys.verify
		// expects exactly one signer.
		keys.verify(Files.readAllBytes(folder.resolve("auftrag.txt.p7s")), document, 1);
		adapter.close();
	}

	/** Drops the file on the window that dragAndDrop shows, as the window's drop handler does. */
	private static void drop(File file) throws Exception {
		// The cast relies on the component found under this name being a JComponent that has a
		// TransferHandler.
		JComponent target = (JComponent) waitFor("dropTarget");
		// Offers only the file-list flavour and returns the one file whatever flavour is asked
		// for; the handler is expected to ask for that flavour.
		Transferable files = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor) {
				return List.of(file);
			}
		};
		// Calls the window's TransferHandler directly on the event dispatch thread instead of a
		// real drag. The assertion requires the handler to accept the import.
		SwingUtilities.invokeAndWait(() -> assertTrue(target.getTransferHandler().importData(new TransferHandler.TransferSupport(target, files))));
	}
}
