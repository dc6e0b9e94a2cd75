package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import welroren.secsignerext.SecSignerSoapHandler;

/**
 * The SOAP sign operation with the real SecSigner: the request brings the signer's key and
 * certificate (a soft key without PIN), the test works the dialogs, and the answer carries the
 * signed records (CMS, and XML with a transform filter that comes over SOAP).
 */
class SecSignerSoapSignTest {
	/**
	 * Sends a sign request with the record's elements and the fixture's key, works the pages and
	 * returns the signature of the answer.
	 */
	private static byte[] soapSign(SigningFixture keys, String record) throws Exception {
		Base64.Encoder b64 = Base64.getEncoder();
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://welroren.de/ws/SecPKI/\"><s:Body><t:sign><t:signReq>"
				+ "<t:SignatureRecord><t:SignatureRecordElem>" + record + "</t:SignatureRecordElem></t:SignatureRecord>"
				+ "<t:SignatureKey>" + b64.encodeToString(keys.signerKeys.getPrivate().getEncoded()) + "</t:SignatureKey>"
				+ "<t:SignatureCert>" + b64.encodeToString(keys.signerCert.getEncoded()) + "</t:SignatureCert>"
				+ "<t:Modal>true</t:Modal></t:signReq></t:sign></s:Body></s:Envelope>";
		byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		request.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		request.write(body);
		SecSigner signer = new SecSigner(null, new Properties(), null);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		Future<Void> done = SigningFixture.inBackground(() -> {
			new SecSignerSoapHandler(false).handleRequest(new ByteArrayInputStream(request.toByteArray()), response, "http://localhost:1/", null, null, signer);
			return null;
		});

		SigningFixture.signThrough(null);
		done.get(30, TimeUnit.SECONDS);

		String answer = response.toString(StandardCharsets.UTF_8);
		assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
		Matcher signature = Pattern.compile("<Signature>([^<]+)</Signature>").matcher(answer);
		assertTrue(signature.find(), answer);
		return Base64.getMimeDecoder().decode(signature.group(1));
	}

	@Test
	void soapSignReturnsTheRecordsSignedWithTheKeyOfTheRequest() throws Exception {
		SigningFixture keys = new SigningFixture();
		byte[] document = "Rechnung 4711".getBytes(StandardCharsets.UTF_8);
		byte[] signature = soapSign(keys, "<t:Document>" + Base64.getEncoder().encodeToString(document) + "</t:Document><t:SignatureFormatType>0</t:SignatureFormatType>");
		keys.verify(signature, document, 1);
	}

	@Test
	void soapSignReturnsTheXmlSignedWithTheTransformFilterOfTheRecord() throws Exception {
		SigningFixture keys = new SigningFixture();
		String filter = "<t:XmlDSigTransformFilter><t:XmlDSigTransformFilterElem><t:TransformMethod>0</t:TransformMethod><t:XPathExpression>/inv:Invoice/inv:Body</t:XPathExpression>"
				+ "<t:NameSpacePrefixDefs><t:NameSpacePrefixDefsElem><t:Prefix>inv</t:Prefix><t:Uri>urn:example:invoice</t:Uri></t:NameSpacePrefixDefsElem></t:NameSpacePrefixDefs>"
				+ "</t:XmlDSigTransformFilterElem></t:XmlDSigTransformFilter>";
		byte[] signed = soapSign(keys, "<t:Document>" + Base64.getEncoder().encodeToString(XmlSignTest.INVOICE.getBytes(StandardCharsets.UTF_8))
				+ "</t:Document><t:SignatureFormatType>4</t:SignatureFormatType>" + filter);
		Document document = SigningFixture.xml(signed);
		assertTrue(keys.validXml(document));
		document.getElementsByTagNameNS("*", "Head").item(0).setTextContent("außerhalb des Filters");
		assertTrue(keys.validXml(document));
		document.getElementsByTagNameNS("*", "Body").item(0).setTextContent("im Filter");
		assertFalse(keys.validXml(document));
	}
}
