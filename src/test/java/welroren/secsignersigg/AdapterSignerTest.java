/*
 * Drives SecSigner through its signing pages for what SecSignerAdapter relies on. The sign call
 * runs on a background thread while the test thread works the pages through SigningFixture. One
 * test signs DigestInfo records as bare PKCS#1 under two different card keys and checks them with
 * the JDK verifier. Another checks that extra data is signed into, or carried beside, each CMS
 * signature, and a third checks the PDF/A compliance status for compliant and plain PDFs.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.signOnSignPage;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.DigestInfoEncoder;

/**
 * What SecSignerAdapter asks of SecSigner: bare PKCS#1 signatures (formats 1 and 2) for signRaw,
 * the data that signMulti signs with the documents or carries along, and the PDF/A check.
 */
class AdapterSignerTest {
	/**
	 * Shared by all tests; it holds the key pairs used to issue certificates and to verify the
	 * signatures.
	 */
	static final SigningFixture keys = new SigningFixture();
	/**
	 * Each test gets a fresh folder, which is given to SecSigner as its working folder and where
	 * the key store is written.
	 */
	@TempDir
	Path folder;

	private static SignatureRecord record(byte[] document, int formatType) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(document);
		record.setSignatureFormatType(formatType);
		return record;
	}

	/**
	 * sign blocks until its pages are finished, so it runs in the background while signThrough
	 * answers the pages with the PIN. get waits up to 30 seconds and rethrows any failure of the
	 * signing thread.
	 */
	private static void signThroughPages(SecSigner signer, byte[] bytesToBeSigned, byte[] bytesNotToBeSigned, SignatureRecord... records) throws Exception {
		Future<Void> done = inBackground(() -> {
			signer.sign(records, null, bytesToBeSigned, bytesNotToBeSigned, null, false);
			return null;
		});
		signThrough(SigningFixture.PIN);
		done.get(30, TimeUnit.SECONDS);
	}

	@Test
	void format1SignsTheDigestInfoWithTheSignatureKeyAndFormat2WithTheAuthenticationKey() throws Exception {
		// The two certificates differ in key and key usage: the authentication one carries
		// digitalSignature and keyEncipherment, and the signature one only nonRepudiation.
		X509Certificate authCert = SigningFixture.certificate("CN=Authentisierung", keys.receiverKeys, "CN=Test CA", keys.caKeys.getPrivate(), false, KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
		X509Certificate sigCert = SigningFixture.certificate("CN=Signatur", keys.signerKeys, "CN=Test CA", keys.caKeys.getPrivate(), false, KeyUsage.nonRepudiation);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("auth", keys.receiverKeys.getPrivate(), SigningFixture.PIN.toCharArray(), new X509Certificate[] { authCert });
		store.setKeyEntry("sig", keys.signerKeys.getPrivate(), SigningFixture.PIN.toCharArray(), new X509Certificate[] { sigCert });
		// The PKCS#12 store and both key entries in it are protected with the PIN.
		try (var out = Files.newOutputStream(folder.resolve("karte.p12"))) {
			store.store(out, SigningFixture.PIN.toCharArray());
		}
		Properties config = new Properties();
		config.setProperty("softKeyStore", "karte.p12");
		SecSigner signer = new SecSigner(null, config, folder.toString());

		byte[] message = "Bestellung 4711".getBytes(StandardCharsets.UTF_8);
		// Format 1 records carry a SHA-256 DigestInfo and format 2 records a SHA-1 DigestInfo; the
		// signer applies bare PKCS#1 to these bytes.
		SignatureRecord bySignatureKey = record(DigestInfoEncoder.encodeDigest(MessageDigest.getInstance("SHA-256").digest(message)), 1);
		SignatureRecord byAuthenticationKey = record(DigestInfoEncoder.encodeSha1(MessageDigest.getInstance("SHA-1").digest(message)), 2);
		Future<Void> done = inBackground(() -> {
			signer.sign(new SignatureRecord[] { bySignatureKey, byAuthenticationKey }, null, null, null, null, false);
			return null;
		});
		// The pages are walked by hand so the text of the signatures page can be read before
		// moving past it and past the receivers page.
		waitFor("signUnits");
		click("next");
		signOnSignPage(SigningFixture.PIN);
		String page = text("signatures");
		click("next");
		waitFor("receivers");
		click("next");
		done.get(30, TimeUnit.SECONDS);

		// the signatures page shows each PKCS#1 signature with its size and signer, not a CMS error
		assertTrue(page.contains(": " + bySignatureKey.getSignature().length + " Bytes, PKCS#1\n   Unterzeichner: CN=Signatur"), page);
		assertTrue(page.contains("Dokument 2: " + byAuthenticationKey.getSignature().length + " Bytes, PKCS#1"), page);
		// The JDK verifier hashes the message itself and compares the result with the DigestInfo
		// inside the signature. Passing therefore shows that each record was signed as a bare
		// PKCS#1 block with the expected key.
		assertTrue(verifies("SHA256withRSA", sigCert, message, bySignatureKey.getSignature()));
		assertTrue(verifies("SHA1withRSA", authCert, message, byAuthenticationKey.getSignature()));
	}

	private static boolean verifies(String algorithm, X509Certificate cert, byte[] message, byte[] signature) throws Exception {
		Signature verifier = Signature.getInstance(algorithm);
		verifier.initVerify(cert.getPublicKey());
		verifier.update(message);
		return verifier.verify(signature);
	}

	@Test
	void dataToBeSignedIsSignedWithEachDocumentAndTheOtherDataIsCarriedAlongUnsigned() throws Exception {
		SecSigner signer = keys.signer(folder, new Properties());
		byte[] signed = "Vorgang 17".getBytes(StandardCharsets.UTF_8);
		byte[] unsigned = "Ablage B".getBytes(StandardCharsets.UTF_8);
		// Every record uses format 0 and is verified as a CMS signature over its document.
		SignatureRecord[] records = { record("Vertrag".getBytes(StandardCharsets.UTF_8), 0), record("Anlage".getBytes(StandardCharsets.UTF_8), 0) };
		signThroughPages(signer, signed, unsigned, records);

		for (SignatureRecord record : records) {
			// The fixture's verify returns the signer infos of the CMS signature over the record's
			// document; only the first one is inspected.
			SignerInformation signer0 = keys.verify(record.getSignature(), record.getDocument(), 1).get(0);
			// The to-be-signed bytes sit in the signed attributes under the id-data OID, and the
			// other bytes sit in the unsigned attributes under the same OID.
			assertArrayEquals(signed, data(signer0.getSignedAttributes()));
			assertArrayEquals(unsigned, data(signer0.getUnsignedAttributes()));
		}
		SignatureRecord plain = record("Brief".getBytes(StandardCharsets.UTF_8), 0);
		signThroughPages(signer, null, null, plain);
		// With null for both extra arrays, no id-data attribute is added.
		assertNull(keys.verify(plain.getSignature(), plain.getDocument(), 1).get(0).getSignedAttributes().get(CMSObjectIdentifiers.data));
	}

	private static byte[] data(AttributeTable attributes) {
		// Takes the first value of the id-data attribute as an octet string.
		return ASN1OctetString.getInstance(attributes.get(CMSObjectIdentifiers.data).getAttrValues().getObjectAt(0)).getOctets();
	}

	@Test
	void aPdfAFileIsCompliantAndAPlainPdfIsNot() throws Exception {
		SecSigner signer = new SecSigner(null, new Properties(), folder.toString());
		// Status 1 when the one record is PDF/A, and 2 when one of the two records is a plain PDF;
		// all records use format 3.
		assertEquals(1, signer.verifyPDFACompliance(new SignatureRecord[] { record(pdf(true), 3) }, true).getStatus());
		assertEquals(2, signer.verifyPDFACompliance(new SignatureRecord[] { record(pdf(true), 3), record(pdf(false), 3) }, true).getStatus());
	}

	/**
	 * @return a PDF with one empty page; as PDF/A-1b with its XMP identification and an sRGB
	 *         output intent.
	 */
	static byte[] pdf(boolean pdfA) throws Exception {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			page.setResources(new PDResources());
			document.addPage(page);
			if (pdfA) {
				XMPMetadata xmp = XMPMetadata.createXMPMetadata();
				PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
				id.setPart(1);
				id.setConformance("B");
				ByteArrayOutputStream xml = new ByteArrayOutputStream();
				new XmpSerializer().serialize(xmp, xml, true);
				PDMetadata metadata = new PDMetadata(document);
				metadata.importXMPMetadata(xml.toByteArray());
				document.getDocumentCatalog().setMetadata(metadata);
				// The output intent embeds the JDK's built-in sRGB ICC profile, together with its
				// matching identifier and registry.
				PDOutputIntent intent = new PDOutputIntent(document, new ByteArrayInputStream(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
				intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
				intent.setRegistryName("http://www.color.org");
				document.getDocumentCatalog().addOutputIntent(intent);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The file is saved without compression, so no object streams are written, which
			// PDF/A-1 does not allow.
			document.save(out, CompressParameters.NO_COMPRESSION);
			return out.toByteArray();
		}
	}
}
