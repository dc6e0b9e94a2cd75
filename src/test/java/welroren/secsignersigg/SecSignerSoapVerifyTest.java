/*
 * Signs a short text over SOAP with the fixture, then sends the signature to the verify operation
 * of a second SecSigner whose config trusts the test CA. The raw HTTP answer must start with a 200
 * status line, report Status 1 and return the document in the same Base64 it was sent in.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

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
		String document = Base64.getEncoder().encodeToString("Rechnung 4711".getBytes(StandardCharsets.UTF_8));
		// Format 0 keeps the document inside the signature, so the verify answer can return it
		// without the request sending it.
		byte[] signature = keys.soapSign("<t:Document>" + document + "</t:Document><t:SignatureFormatType>0</t:SignatureFormatType>");

		String answer = SigningFixture.soap(new SecSigner(null, keys.trustingCa(folder), folder.toString()), "verify", "<t:SignatureRecord><t:SignatureRecordElem><t:Signature>"
				+ Base64.getEncoder().encodeToString(signature) + "</t:Signature></t:SignatureRecordElem></t:SignatureRecord>"
				+ "<t:AllowSig>false</t:AllowSig><t:OfferFileOpenDlg>false</t:OfferFileOpenDlg><t:OcspMandatory>false</t:OcspMandatory>", null);
		assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n"), answer);
		assertTrue(answer.contains("<Status>1</Status>"), answer);
		assertTrue(answer.contains("<Document>" + document + "</Document>"), answer);
	}
}
