/*
 * Tests XML signing (format type 4) from start to finish. Each test builds SignatureRecords and
 * starts signing on a background thread. It then drives the signing pages through the fixture,
 * waits on the Future and inspects the signed XML. Most tests share one SecSigner, made once in
 * the temporary folder. The EC test builds its own SecSigner on a new key. Signatures are checked
 * with the fixture's validXml or the JDK's DOM validator. Refusals are matched against message
 * catalogue texts.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.text;
import static welroren.secsignersigg.SigningFixture.type;
import static welroren.secsignersigg.SigningFixture.waitFor;
import static welroren.secsignersigg.SigningFixture.xml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import welroren.secsignerext.MessageResources;
import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * XML signatures (format 4) through SecSigner and its real pages, checked with the JDK's
 * XMLSignature.validate.
 */
class XmlSignTest {
	/**
	 * Namespaced so the XPath filter can address inv:Body. Head and Body are separate elements, so
	 * a test can change one and see whether the signature covers it.
	 */
	static final String INVOICE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><inv:Invoice xmlns:inv=\"urn:example:invoice\"><inv:Head>Kopf</inv:Head><inv:Body>Betrag 100</inv:Body></inv:Invoice>";
	static final SigningFixture keys = new SigningFixture();
	@TempDir
	static Path folder;
	/**
	 * Made in makeSigner from the fixture keys with empty Properties, then used by every test
	 * except the EC one.
	 */
	static SecSigner signer;

	@BeforeAll
	static void makeSigner() throws Exception {
		signer = keys.signer(folder, new Properties());
	}

	/**
	 * The bytes are UTF-8, matching the encoding declared in INVOICE. Type 4 asks for an XML
	 * signature.
	 */
	static SignatureRecord record(String document) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(document.getBytes(StandardCharsets.UTF_8));
		record.setSignatureFormatType(4);
		return record;
	}

	/**
	 * The prefix "inv" must be declared because the expression uses it. The filter test shows
	 * method 0 keeps only Body signed and method 1 everything but Body.
	 */
	static XPathTransformFilter[] bodyFilter(int method) {
		XPathTransformFilter filter = new XPathTransformFilter();
		filter.setTransformMethod(method);
		filter.setXPathExpression("/inv:Invoice/inv:Body");
		filter.setNameSpacePrefixDefs(new XmlNameSpaceDef[] { new XmlNameSpaceDef("inv", "urn:example:invoice") });
		return new XPathTransformFilter[] { filter };
	}

	/**
	 * Runs on a background thread because signing waits on its pages. The returned Future's get
	 * rethrows a failure wrapped in an ExecutionException.
	 */
	private static Future<Void> sign(SignatureRecord... records) {
		return inBackground(() -> {
			signer.sign(records, null, null, null, null, true);
			return null;
		});
	}

	private static void signThroughPages(SignatureRecord... records) throws Exception {
		Future<Void> done = sign(records);
		// The pages can only be driven after signing has started. The 30-second wait makes a stuck
		// page fail the test instead of hanging it.
		signThrough(SigningFixture.PIN);
		done.get(30, TimeUnit.SECONDS);
	}

	/**
	 * @return whether the signature still validates after the text of the element (local name)
	 *         changed, or unchanged for null.
	 */
	private static boolean validAfterChanging(SignatureRecord record, String element) throws Exception {
		// The signed output is parsed afresh on each call, so one change never carries into the
		// next check. "*" matches the local name in any namespace, and item(0) takes the first
		// match.
		Document document = xml(record.getSignature());
		if (null != element)
			document.getElementsByTagNameNS("*", element).item(0).setTextContent("geändert");
		return keys.validXml(document);
	}

	@Test
	void xmlDocumentGetsAnEnvelopedSignatureThatAChangedTextBreaks() throws Exception {
		SignatureRecord record = record(INVOICE);
		record.setHashAlgorithm("SHA-512");
		record.setPssPadding(true);
		signThroughPages(record);

		// The unchanged copy validates, and a changed Head breaks it: the enveloped signature
		// covers the whole document.
		assertTrue(validAfterChanging(record, null));
		assertFalse(validAfterChanging(record, "Head"));
		// The Signature element is expected as the last child of the root element.
		Element signature = (Element) xml(record.getSignature()).getDocumentElement().getLastChild();
		assertEquals(XMLSignature.XMLNS, signature.getNamespaceURI());
		// setPssPadding(true) must lead to the RSA-PSS method, and "SHA-512" to the SHA-512 digest
		// URI.
		assertEquals(SignatureMethod.RSA_PSS, ((Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		assertEquals(DigestMethod.SHA512, ((Element) signature.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod").item(0)).getAttribute("Algorithm"));
	}

	@Test
	void ecKeyGivesTheSignatureValueAsRAndSSoThatItValidates() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		KeyPair ec = generator.generateKeyPair();
		// A P-256 key, certified by the fixture's CA, is stored in its own PKCS#12 file.
		// softKeyStore makes the new SecSigner sign with it instead of the shared key.
		X509Certificate cert = SigningFixture.certificate("CN=Erika Mustermann", ec, "CN=Test CA", keys.caKeys.getPrivate(), false);
		Properties config = new Properties();
		config.setProperty("softKeyStore", keys.writeKeyStore(folder, "ec.p12", ec, cert).toString());
		SignatureRecord record = record(INVOICE);
		Future<Void> done = inBackground(() -> {
			new SecSigner(null, config, folder.toString()).sign(new SignatureRecord[] { record }, null, null, null, null, true);
			return null;
		});
		signThrough(SigningFixture.PIN);
		done.get(30, TimeUnit.SECONDS);

		// Validated directly by the JDK with the certificate's public key. XML DSig's ECDSA
		// signature value is r and s concatenated, not DER, so a wrong form would fail here.
		Element signature = (Element) xml(record.getSignature()).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		DOMValidateContext context = new DOMValidateContext(cert.getPublicKey(), signature);
		assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
	}

	@Test
	void signatureSitsUnderTheNodeOfThePathWithTheSignatureId() throws Exception {
		SignatureRecord record = record("<Brief><Kopf>An Erika</Kopf><Text>Hallo</Text></Brief>");
		// The plain XPath (the document has no namespace) puts the Signature element as a child of
		// Kopf.
		record.setXmlDSigNodePath("/Brief/Kopf");
		record.setSignatureID("sig-1");
		signThroughPages(record);

		Document document = xml(record.getSignature());
		Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("Kopf", signature.getParentNode().getNodeName());
		assertEquals("sig-1", signature.getAttribute("Id"));
		assertTrue(keys.validXml(document));
	}

	@Test
	void intersectFilterSignsOnlyTheSubtreeAndSubtractFilterAllButIt() throws Exception {
		SignatureRecord intersect = record(INVOICE);
		intersect.setXmlDSigTransformFilter(bodyFilter(0));
		SignatureRecord subtract = record(INVOICE);
		subtract.setXmlDSigTransformFilter(bodyFilter(1));
		// Both records are signed in one call and one pass through the pages.
		signThroughPages(intersect, subtract);

		assertTrue(validAfterChanging(intersect, "Head"));
		assertFalse(validAfterChanging(intersect, "Body"));
		assertFalse(validAfterChanging(subtract, "Head"));
		assertTrue(validAfterChanging(subtract, "Body"));
	}

	@Test
	void documentThatIsNotXmlOrHasADocumentTypeAndAMissingNodeAreRefusedWithTheCatalogueTexts() throws Exception {
		SignatureRecord file = new SignatureRecord();
		file.setDocumentFileName(Files.writeString(folder.resolve("brief.txt"), "kein XML").toString());
		file.setSignatureFormatType(4);
		// A file that is not XML is refused at once by sign itself, before any page opens.
		SecSignerException refused = assertThrows(SecSignerException.class, () -> signer.sign(new SignatureRecord[] { file }, null, null, null, null, true));
		assertEquals(MessageResources.getText(94000205), refused.getMessage());

		// A document type with an external entity gets past the PIN and is then refused on the
		// status line with the same text. Cancelling ends sign with a SecSignerException.
		SignatureRecord entity = record("<!DOCTYPE a [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><a>&x;</a>");
		Future<Void> done = sign(entity);
		waitFor("signUnits");
		click("next");
		type("pin", SigningFixture.PIN);
		click("next");
		assertTrue(text("status").contains(MessageResources.getText(94000205)), text("status"));
		click("cancel");
		assertInstanceOf(SecSignerException.class, assertThrows(ExecutionException.class, () -> done.get(30, TimeUnit.SECONDS)).getCause());

		SignatureRecord noNode = record(INVOICE);
		// A node path that matches nothing is reported with the catalogue text formatted with that
		// path.
		noNode.setXmlDSigNodePath("/Fehlt");
		Future<Void> again = sign(noNode);
		waitFor("signUnits");
		click("next");
		type("pin", SigningFixture.PIN);
		click("next");
		assertTrue(text("status").contains(MessageResources.format(10090200, "/Fehlt")), text("status"));
		click("cancel");
		assertThrows(ExecutionException.class, () -> again.get(30, TimeUnit.SECONDS));
	}
}
