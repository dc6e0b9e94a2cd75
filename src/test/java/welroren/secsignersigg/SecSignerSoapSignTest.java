package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The SOAP sign operation with the real SecSigner: the request brings the signer's key and
 * certificate (a soft key without PIN), the test works the dialogs, and the answer carries the
 * signed records (CMS, and XML with a transform filter that comes over SOAP).
 */
class SecSignerSoapSignTest {
	@Test
	void soapSignReturnsTheRecordsSignedWithTheKeyOfTheRequest() throws Exception {
		// Every fixture makes its own RSA keys and test CA, so tests share no key material.
		SigningFixture keys = new SigningFixture();
		byte[] document = "Rechnung 4711".getBytes(StandardCharsets.UTF_8);
		// Format 0 must come back as a CMS signature with one signer, this fixture's, over these
		// bytes.
		byte[] signature = keys.soapSign("<t:Document>" + Base64.getEncoder().encodeToString(document) + "</t:Document><t:SignatureFormatType>0</t:SignatureFormatType>");
		keys.verify(signature, document, 1);
	}

	@Test
	void soapSignReturnsTheXmlSignedWithTheTransformFilterOfTheRecord() throws Exception {
		SigningFixture keys = new SigningFixture();
		// The prefix inv is bound to the invoice's namespace so that the XPath expression
		// resolves.
		String filter = "<t:XmlDSigTransformFilter><t:XmlDSigTransformFilterElem><t:TransformMethod>0</t:TransformMethod><t:XPathExpression>/inv:Invoice/inv:Body</t:XPathExpression>"
				+ "<t:NameSpacePrefixDefs><t:NameSpacePrefixDefsElem><t:Prefix>inv</t:Prefix><t:Uri>urn:example:invoice</t:Uri></t:NameSpacePrefixDefsElem></t:NameSpacePrefixDefs>"
				+ "</t:XmlDSigTransformFilterElem></t:XmlDSigTransformFilter>";
		byte[] signed = keys.soapSign("<t:Document>" + Base64.getEncoder().encodeToString(XmlSignTest.INVOICE.getBytes(StandardCharsets.UTF_8))
				+ "</t:Document><t:SignatureFormatType>4</t:SignatureFormatType>" + filter);
		Document document = SigningFixture.xml(signed);
		assertTrue(keys.validXml(document));
		// Head lies outside the filter, so changing it must keep the signature valid; Body below
		// lies inside it.
		document.getElementsByTagNameNS("*", "Head").item(0).setTextContent("außerhalb des Filters");
		assertTrue(keys.validXml(document));
		document.getElementsByTagNameNS("*", "Body").item(0).setTextContent("im Filter");
		assertFalse(keys.validXml(document));
	}
}
