package welroren.secsignersigg;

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

import welroren.secsignerext.SecSignerSoapHandler;

/**
 * The SOAP sign operation with the real SecSigner: the request brings the signer's key and
 * certificate (a soft key without PIN), the test works the dialogs, and the answer carries the
 * signed records.
 */
class SecSignerSoapSignTest {
	@Test
	void soapSignReturnsTheRecordsSignedWithTheKeyOfTheRequest() throws Exception {
		SigningFixture keys = new SigningFixture();
		Base64.Encoder b64 = Base64.getEncoder();
		byte[] document = "Rechnung 4711".getBytes(StandardCharsets.UTF_8);
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://welroren.de/ws/SecPKI/\"><s:Body><t:sign><t:signReq>"
				+ "<t:SignatureRecord><t:SignatureRecordElem><t:Document>" + b64.encodeToString(document) + "</t:Document><t:SignatureFormatType>0</t:SignatureFormatType></t:SignatureRecordElem></t:SignatureRecord>"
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
		keys.verify(Base64.getMimeDecoder().decode(signature.group(1)), document, 1);
	}
}
