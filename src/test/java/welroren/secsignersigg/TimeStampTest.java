package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.MessageResources;

/**
 * Signs through the real pages with a time stamp from the stand-in TSA (stubs/TimeStampServer.java)
 * for the document or for the signature, and with a TSA that does not answer.
 */
class TimeStampTest {
	@TempDir
	static Path folder;
	static SigningFixture keys;
	static Process tsa;
	static X509CertificateHolder tsaCert;
	static Properties config = new Properties();

	@BeforeAll
	static void startTsa() throws Exception {
		keys = new SigningFixture();
		int port = SigningFixture.freePort();
		// startStandIn returns only after the server prints its ready line, so tsa.cer is read
		// after that point.
		tsa = SigningFixture.startStandIn("TimeStampServer.java", String.valueOf(port), folder.resolve("tsa.cer").toString());
		tsaCert = new X509CertificateHolder(Files.readAllBytes(folder.resolve("tsa.cer")));
		// Only file names go into the config; SecSigner gets the folder as its program folder, so
		// the key store and tsa.cer are named relative to it.
		config.setProperty("softKeyStore", keys.writeKeyStore(folder).getFileName().toString());
		config.setProperty("trustAnchors", "tsa.cer");
		config.setProperty("timeStampUrl", "http://127.0.0.1:" + port + "/");
	}

	@AfterAll
	static void stopTsa() {
		tsa.destroy();
	}

	/**
	 * Signs the document (format 1) through the pages, takes the time stamp chosen on the choice
	 * page and finishes.
	 *
	 * @return what the time-stamp page shows, then its error line.
	 */
	private static String[] signWithTimeStamp(SignatureRecord record, String choice, Properties config) throws Exception {
		SecSigner signer = new SecSigner(null, config, folder.toString());
		// sign blocks until the pages are finished, so it runs off the test thread; done.get
		// rethrows its failure, or fails after 30 seconds.
		Future<Void> done = inBackground(() -> {
			signer.sign(new SignatureRecord[] { record }, null, null, null, null, true);
			return null;
		});
		waitFor("signUnits");
		click("next");
		SigningFixture.signOnSignPage(SigningFixture.PIN);
		// Leaves the signatures page for the choice page, where the button named by choice is
		// pressed.
		click("next");
		click(choice);
		click("next");
		// Read before the next click, since text waits for a showing component and the page goes
		// away after that click.
		String[] shown = { text("timeStamps"), text("status") };
		click("next");
		waitFor("receivers");
		click("next");
		done.get(30, TimeUnit.SECONDS);
		return shown;
	}

	private static SignatureRecord record(String document) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(document.getBytes(StandardCharsets.UTF_8));
		record.setSignatureFormatType(0);
		record.setHashAlgorithm("SHA-512");
		return record;
	}

	/**
	 * Checks that the token is signed by the stand-in TSA and that its imprint is the hash of the
	 * data with the token's hash algorithm.
	 */
	private static void assertTimeStampOver(byte[] data, TimeStampToken token) throws Exception {
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
		AlgorithmIdentifier hash = token.getTimeStampInfo().getHashAlgorithm();
		// The digest name is taken from the token's own algorithm OID, so the imprint is checked
		// with whatever hash the TSA stamped.
		String name = new DefaultAlgorithmNameFinder().getAlgorithmName(hash.getAlgorithm());
		assertArrayEquals(MessageDigest.getInstance(name).digest(data), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void documentTimeStampFromTheTsaGoesIntoTheRecord() throws Exception {
		SignatureRecord record = record("Vertrag mit Zeitstempel");
		String[] shown = signWithTimeStamp(record, "documentTimeStamp", config);

		assertTrue(shown[0].contains("SecSigner Test TSA"), shown[0]);
		// An empty status line means the time-stamp page reported no error.
		assertEquals("", shown[1]);
		keys.verify(record.getSignature(), record.getDocument(), 1);
		TimeStampToken token = new TimeStampToken(new CMSSignedData(record.getTimestamp()));
		// The record asks for SHA-512, and the stamp must use that same hash.
		assertEquals(NISTObjectIdentifiers.id_sha512, token.getTimeStampInfo().getHashAlgorithm().getAlgorithm(), "the record's hash algorithm");
		assertTimeStampOver(record.getDocument(), token);
		// With the signature cleared, verify sees only the document and its time stamp; 13 is the
		// status the test expects then.
		record.setSignature(null);
		assertEquals(13, new SecSigner(null, config, folder.toString()).verify(new SignatureRecord[] { record }, null, true, false, false, false).getStatus());
	}

	@Test
	void signatureTimeStampIsAddedToTheSignatureOverItsValue() throws Exception {
		SignatureRecord record = record("Signatur mit Zeitstempel");
		String[] shown = signWithTimeStamp(record, "signatureTimeStamp", config);

		assertTrue(shown[0].contains("SecSigner Test TSA"), shown[0]);
		SignerInformation signer = keys.verify(record.getSignature(), record.getDocument(), 1).get(0);
		// The stamp sits in the first value of the signer's signatureTimeStampToken attribute,
		// re-encoded so it parses as CMS signed data.
		byte[] token = signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
		// A signature stamp covers the signature value, not the document.
		assertTimeStampOver(signer.getSignature(), new TimeStampToken(new CMSSignedData(token)));
		// Here the stamp lives in the signature, so the record gets none.
		assertNull(record.getTimestamp());
	}

	@Test
	void tsaThatDoesNotAnswerIsReportedAndTheSignatureComesWithoutTimeStamp() throws Exception {
		Properties down = new Properties();
		down.putAll(config);
		// freePort closes its socket before returning, so nothing listens on this port.
		down.setProperty("timeStampUrl", "http://127.0.0.1:" + SigningFixture.freePort() + "/");
		SignatureRecord record = record("Ohne Zeitstempel");
		String[] shown = signWithTimeStamp(record, "signatureTimeStamp", down);

		assertTrue(shown[1].contains(MessageResources.getText(10090404)), shown[1]);
		SignerInformation signer = keys.verify(record.getSignature(), record.getDocument(), 1).get(0);
		// No unsigned attributes at all, so nothing was added when the TSA failed.
		assertNull(signer.getUnsignedAttributes());
		assertNull(record.getTimestamp());
	}
}
