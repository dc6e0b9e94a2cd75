/*
 * Exercises SecSigner's card, PIN and signing pages by starting initSignUnits or sign on a
 * background thread and answering each Swing page from the test thread with the fixture's type,
 * click and waitFor helpers. cardSigner builds each SecSigner from fresh Properties that name a
 * card class, together with the key store, certificate and PUK settings for the files that
 * makeKeys writes once into the shared temporary folder. The tests cover the PIN retry counter,
 * blocking and unblocking with the PUK, the transport PIN, a switched-off decryption PIN, the soft
 * key from softKeyStore and connector settings.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.PIN;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.clickComponent;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.signFromSignPage;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.type;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.MessageResources;

/**
 * The card and PIN pages (DialogController) through SecSigner.initSignUnits, with the stand-in smart
 * card (stubs/SmartCardStub.java, named in the config) and with the soft key.
 */
class CardPinDialogTest {
	@TempDir
	static Path folder;
	/**
	 * Set once in makeKeys and shared by all tests for the expected certificates and for checking
	 * signatures.
	 */
	static SigningFixture keys;
	static X509Certificate authCert;
	static X509Certificate decryptCert;

	@BeforeAll
	static void makeKeys() throws Exception {
		keys = new SigningFixture();
		// Element 0 is the authentication certificate and element 1 the decryption certificate;
		// initSignUnits must return both.
		X509Certificate[] card = keys.writeStandInCard(folder);
		authCert = card[0];
		decryptCert = card[1];
	}

	/** A signer with a fresh stand-in card of the class; more settings as key, value, ... */
	static SecSigner cardSigner(String cardClass, String... settings) throws Exception {
		Properties config = new Properties();
		config.setProperty("cardClass", cardClass);
		config.setProperty("cardStub.signatureKeyStore", "signer.p12");
		config.setProperty("cardStub.authKeyStore", "card-aut.p12");
		config.setProperty("cardStub.decryptCert", "card-enc.cer");
		config.setProperty("cardStub.puk", "87654321");
		// Settings are read as key and value pairs, so ("cardStub.transportPin", "24680") sets one
		// key. An odd count would throw ArrayIndexOutOfBoundsException at settings[i + 1].
		for (int i = 0; i < settings.length; i += 2)
			config.setProperty(settings[i], settings[i + 1]);
		return new SecSigner(null, config, folder.toString());
	}

	/**
	 * Runs in the background because initSignUnits blocks until its pages are finished or
	 * cancelled; the result or failure comes through the Future.
	 */
	static Future<SecSignerInitResult> init(SecSigner signer, boolean initEncryptionCertificates) {
		return inBackground(() -> signer.initSignUnits(initEncryptionCertificates));
	}

	static Future<Void> sign(SecSigner signer, SignatureRecord record) {
		return inBackground(() -> {
			signer.sign(new SignatureRecord[] { record }, null, null, null, null, true);
			return null;
		});
	}

	static SignatureRecord record() {
		SignatureRecord record = new SignatureRecord();
		record.setDocument("Vertrag".getBytes(StandardCharsets.UTF_8));
		return record;
	}

	/** Signs a document through the signing pages with the PIN and checks the signature. */
	static void signsWith(SecSigner signer, String pin) throws Exception {
		// keys.verify is told to expect exactly one signature over the record's document.
		SignatureRecord record = record();
		Future<Void> signed = sign(signer, record);
		signThrough(pin);
		signed.get(30, TimeUnit.SECONDS);
		keys.verify(record.getSignature(), record.getDocument(), 1);
	}

	/**
	 * The first field takes the current secret (oldPin, puk or transportPin, depending on the
	 * page). The new PIN is typed twice before next.
	 */
	static void changePin(String field, String current, String newPin) throws Exception {
		type(field, current);
		type("newPin", newPin);
		type("repeatPin", newPin);
		click("next");
	}

	@Test
	void initShowsTheCardAndItsCertificatesAndReturnsThem() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub");
		Future<SecSignerInitResult> done = init(signer, true);
		// Read while the card page is still open, before next releases initSignUnits.
		assertTrue(text("card").contains("Signaturkarte (Stand-in)"));
		String certificates = text("certificates");
		assertTrue(certificates.contains("CN=Erika Mustermann") && certificates.contains("(Auth)") && certificates.contains("(Enc)"), certificates);
		// A fresh card shows the state message formatted with 3 and 3.
		assertTrue(text("pinState").contains(MessageResources.format(10090513, 3, 3)));
		click("next");
		SecSignerInitResult result = done.get(30, TimeUnit.SECONDS);

		assertArrayEquals(keys.signerCert.getEncoded(), result.getSigCert());
		assertArrayEquals(authCert.getEncoded(), result.getAuthCert());
		assertArrayEquals(decryptCert.getEncoded(), result.getDecryptCert());
		assertArrayEquals(keys.signerCert.getEncoded(), signer.getSigningCert());
		assertArrayEquals(authCert.getEncoded(), signer.getAuthCert());
		assertEquals(keys.signerCert.getSerialNumber().toString(16).toUpperCase(), signer.getCardNumber());
		assertEquals("Kartenleser (Stand-in)", signer.getCardReaderName());
	}

	@Test
	void changedPinSignsAndTheOldOneIsRefusedAfterAWrongOldPinShowedTheRetriesLeft() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub");
		Future<SecSignerInitResult> done = init(signer, false);
		click("changePin");
		// A wrong old PIN comes first. The status then shows the same message formatted with 2 and
		// 3, one fewer than the 3 of a fresh card.
		changePin("oldPin", "999999", "654321");
		assertTrue(text("status").contains(MessageResources.format(10090513, 2, 3)), text("status"));
		changePin("oldPin", PIN, "654321");
		waitFor("certificates");
		click("next");
		done.get(30, TimeUnit.SECONDS);

		SignatureRecord record = record();
		Future<Void> signed = sign(signer, record);
		// Signing after the change: the old PIN is refused with message 10090050, and
		// signFromSignPage then signs with the new one.
		waitFor("signUnits");
		click("next");
		type("pin", PIN);
		click("next");
		assertEquals(MessageResources.getText(10090050), text("status"));
		signFromSignPage("654321");
		signed.get(30, TimeUnit.SECONDS);
		keys.verify(record.getSignature(), record.getDocument(), 1);
	}

	@Test
	void theLastWrongPinBlocksAndThePukUnblocksWithANewPin() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub");
		Future<Void> signed = sign(signer, record());
		waitFor("signUnits");
		click("next");
		// after three wrong PINs the sign page tells the fourth, the right one, that the PIN is blocked
		for (String pin : new String[] { "999999", "999999", "999999", PIN }) {
			type("pin", pin);
			click("next");
		}
		// After three wrong PINs, even the right one gets the blocked message 10090514.
		assertEquals(MessageResources.getText(10090514), text("status"));
		// Cancelling makes sign fail, so the Future throws.
		click("cancel");
		assertThrows(ExecutionException.class, () -> signed.get(30, TimeUnit.SECONDS));
		Future<SecSignerInitResult> done = init(signer, false);
		assertTrue(text("pinState").contains(MessageResources.getText(10090514)), text("pinState"));
		click("unblockPin");
		// A wrong PUK is tried first and reported. The PUK that cardSigner configures then sets
		// the new PIN and resets the state to 3 of 3.
		changePin("puk", "11111111", "654321");
		assertTrue(text("status").contains("Wrong PUK"), text("status"));
		changePin("puk", "87654321", "654321");
		assertTrue(text("pinState").contains(MessageResources.format(10090513, 3, 3)));
		click("next");
		done.get(30, TimeUnit.SECONDS);

		signsWith(signer, "654321");
	}

	@Test
	void aSwitchedOffDecryptionPinCanStillBeChanged() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub");
		Future<SecSignerInitResult> done = init(signer, false);
		JComboBox<?> pinType = (JComboBox<?>) waitFor("pinType");
		// Selecting by the displayed label switches the PIN pages to the decryption PIN before
		// pinActivation turns it off.
		SwingUtilities.invokeAndWait(() -> pinType.setSelectedItem("Entschlüsselungs-PIN"));
		click("pinActivation");
		assertTrue(text("pinState").startsWith(MessageResources.getText(10090506)), text("pinState"));
		// Even with that PIN switched off, the change button must stay enabled.
		assertTrue(waitFor("changePin").isEnabled());
		click("changePin");
		changePin("oldPin", PIN, "654321");
		waitFor("certificates");
		click("next");
		done.get(30, TimeUnit.SECONDS);
	}

	@Test
	void aCardWithTransportPinIsUnlockedOnlyAfterTheTransportPinIsChanged() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub", "cardStub.transportPin", "24680");
		Future<SecSignerInitResult> done = init(signer, true);
		waitFor("certificates");
		click("next");
		waitFor("transportHint");
		click("next");
		// With a transport PIN set, the init cannot finish; after the hint page the status demands
		// that the transport PIN be changed first.
		assertTrue(text("status").contains("Change the transport PIN first"), text("status"));
		click("changeTransportPin");
		changePin("transportPin", "00000", "135790");
		// One wrong transport PIN shows message 10090533 formatted with 2.
		assertTrue(text("status").contains(MessageResources.format(10090533, 2)), text("status"));
		changePin("transportPin", "24680", "135790");
		waitFor("certificates");
		click("next");
		waitFor("transportHint");
		click("next");
		// Only after the transport PIN has been changed does the same pass through the pages
		// return the signature certificate.
		assertArrayEquals(keys.signerCert.getEncoded(), done.get(30, TimeUnit.SECONDS).getSigCert());

		signsWith(signer, "135790");
	}

	@Test
	void theLastWrongTransportPinBlocksTheCardAndTheInitEndsWithoutResult() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub", "cardStub.transportPin", "24680");
		Future<SecSignerInitResult> done = init(signer, false);
		click("changeTransportPin");
		// Three wrong transport PINs block the card. The blocked label wraps message 10090549 in
		// html tags, and init then fails with SecSignerException.
		for (int i = 0; i < 3; i++)
			changePin("transportPin", "00000", "135790");
		assertEquals("<html>" + MessageResources.getText(10090549) + "</html>", text("blocked"));
		click("next");
		ExecutionException failure = assertThrows(ExecutionException.class, () -> done.get(30, TimeUnit.SECONDS));
		assertInstanceOf(SecSignerException.class, failure.getCause());
	}

	@Test
	void theSoftKeyRefusesPinChangesAndGivesItsCertificateAfterThePin() throws Exception {
		Properties config = new Properties();
		// No cardClass is set, so the signer uses the soft key from this key store file.
		config.setProperty("softKeyStore", "signer.p12");
		SecSigner signer = new SecSigner(null, config, folder.toString());
		Future<SecSignerInitResult> cancelled = init(signer, true);
		click("changePin");
		changePin("oldPin", PIN, "654321");
		// The soft key refuses a PIN change. Cancelling then ends the first init with a
		// SecSignerException.
		assertTrue(text("status").contains("Soft keys are not supported in this context"), text("status"));
		click("cancel");
		ExecutionException failure = assertThrows(ExecutionException.class, () -> cancelled.get(30, TimeUnit.SECONDS));
		assertInstanceOf(SecSignerException.class, failure.getCause());

		Future<SecSignerInitResult> done = init(signer, true);
		// Before the PIN is given, the certificates area shows only message 10090504.
		assertEquals(MessageResources.getText(10090504), text("certificates").trim());
		click("next");
		type("pin", "000000");
		click("next");
		assertTrue(text("status").contains("Wrong PIN"), text("status"));
		type("pin", PIN);
		click("next");
		SecSignerInitResult result = done.get(30, TimeUnit.SECONDS);
		// The soft key has one certificate, so the signature, authentication and decryption
		// certificates all equal signerCert.
		assertArrayEquals(keys.signerCert.getEncoded(), result.getSigCert());
		assertArrayEquals(keys.signerCert.getEncoded(), result.getAuthCert());
		assertArrayEquals(keys.signerCert.getEncoded(), result.getDecryptCert());
	}

	@Test
	void signsWithTheStandInCardThroughTheSigningPages() throws Exception {
		SecSigner signer = cardSigner("SmartCardStub");
		signsWith(signer, PIN);
		assertArrayEquals(keys.signerCert.getEncoded(), signer.getSigningCert());
	}

	@Test
	void connectorSettingsChangedOnTheirPageAreKept() throws Exception {
		// Uses the nested Connector card class, with its address preset through the connectorUrl
		// setting.
		SecSigner signer = cardSigner("SmartCardStub$Connector", "connectorUrl", "https://127.0.0.1:8443/connector.sds");
		Future<SecSignerInitResult> done = init(signer, false);
		// option1 opens the connector page, which shows the configured address.
		clickComponent("option1");
		assertEquals("https://127.0.0.1:8443/connector.sds", text("connectorUrl"));
		type("connectorUrl", "https://127.0.0.1:9443/connector.sds");
		type("connectorMandantId", "Praxis1");
		// Save keeps both values. The card page then names the new address, and reopening the page
		// still shows the client ID.
		click("save");
		click("previous");
		assertTrue(text("card").contains("Konnektor https://127.0.0.1:9443/connector.sds"), text("card"));
		clickComponent("option1");
		assertEquals("Praxis1", text("connectorMandantId"));
		click("previous");
		click("next");
		done.get(30, TimeUnit.SECONDS);
		// After init, the card reader name carries the address that was saved.
		assertEquals("Konnektor https://127.0.0.1:9443/connector.sds", signer.getCardReaderName());
	}
}
