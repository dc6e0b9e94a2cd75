package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SOAP verify of the signature that SOAP sign returned: status 1, and the record carries the
 * signed document.
 */
class SecSignerSoapVerifyTest {
	@Test
	void soapVerifyConfirmsWhatSoapSignReturned(@TempDir Path folder) throws Exception {
		SigningFixture keys = new SigningFixture();
		Base64.Encoder b64 = Base64.getEncoder();
		String document = b64.encodeToString("Rechnung 4711".getBytes(StandardCharsets.UTF_8));
		SecSigner signer = new SecSigner(null, keys.trustingCa(folder), folder.toString());
		String signed = SigningFixture.soap(signer, "sign", "<t:SignatureRecord><t:SignatureRecordElem><t:Document>" + document
				+ "</t:Document><t:SignatureFormatType>0</t:SignatureFormatType></t:SignatureRecordElem></t:SignatureRecord>"
				+ "<t:SignatureKey>" + b64.encodeToString(keys.signerKeys.getPrivate().getEncoded()) + "</t:SignatureKey>"
				+ "<t:SignatureCert>" + b64.encodeToString(keys.signerCert.getEncoded()) + "</t:SignatureCert><t:Modal>true</t:Modal>", () -> {
					SigningFixture.signThrough(null);
					return null;
				});
		Matcher signature = Pattern.compile("<Signature>([^<]+)</Signature>").matcher(signed);
		assertTrue(signature.find(), signed);

		String answer = SigningFixture.soap(signer, "verify", "<t:SignatureRecord><t:SignatureRecordElem><t:Signature>" + signature.group(1).replaceAll("\\s", "")
				+ "</t:Signature></t:SignatureRecordElem></t:SignatureRecord><t:AllowSig>false</t:AllowSig><t:OfferFileOpenDlg>false</t:OfferFileOpenDlg><t:OcspMandatory>false</t:OcspMandatory>", null);
		assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
		assertTrue(answer.contains("<Status>1</Status>"), answer);
		assertTrue(answer.contains("<Document>" + document + "</Document>"), answer);
	}
}
