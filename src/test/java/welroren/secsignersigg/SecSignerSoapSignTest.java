package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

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
		String answer = SigningFixture.soap(new SecSigner(null, new Properties(), null), "sign",
				"<t:SignatureRecord><t:SignatureRecordElem><t:Document>" + b64.encodeToString(document) + "</t:Document><t:SignatureFormatType>0</t:SignatureFormatType></t:SignatureRecordElem></t:SignatureRecord>"
						+ "<t:SignatureKey>" + b64.encodeToString(keys.signerKeys.getPrivate().getEncoded()) + "</t:SignatureKey>"
						+ "<t:SignatureCert>" + b64.encodeToString(keys.signerCert.getEncoded()) + "</t:SignatureCert><t:Modal>true</t:Modal>", () -> {
							SigningFixture.signThrough(null);
							return null;
						});

		assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
		Matcher signature = Pattern.compile("<Signature>([^<]+)</Signature>").matcher(answer);
		assertTrue(signature.find(), answer);
		keys.verify(Base64.getMimeDecoder().decode(signature.group(1)), document, 1);
	}
}
