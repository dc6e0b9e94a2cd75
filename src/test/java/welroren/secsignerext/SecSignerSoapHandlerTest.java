/*
 * Sends whole HTTP POST requests carrying SOAP envelopes through SecSignerSoapHandler into a
 * RecordingSigner. The tests then check the arguments the signer received, in parameter order, and
 * the HTTP response text built from what it returned. A separate test round-trips a small bean
 * through SoapBeanMapper.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

/**
 * Drives the SOAP handler with whole HTTP requests and a signer that records what reaches it.
 */
class SecSignerSoapHandlerTest {
	/**
	 * Overrides sign and verify so that no real signing happens. Each call keeps its arguments for
	 * the test to inspect, sign puts a fixed signature on the first record, and verify returns
	 * status 4, so the response can be checked in both cases.
	 */
	static class RecordingSigner extends SecSigner {
		Object[] arguments;

		RecordingSigner() throws SecSignerException {
			super(null, new Properties(), "folder");
		}

		@Override
		public void sign(SignatureRecord[] records, byte[][] cipherCerts, byte[] signatureKey, byte[] signatureCert, byte[][] attributeCerts, boolean modal, boolean alwaysOnTop) {
			// The array indexes follow the parameter order, which the sign test reads from 0 for
			// the records through 6 for alwaysOnTop.
			arguments = new Object[] { records, cipherCerts, signatureKey, signatureCert, attributeCerts, modal, alwaysOnTop };
			records[0].setSignature(new byte[] { 9, 8, 7 });
		}

		@Override
		public SecSignerVerifyResult verify(SignatureRecord[] records, byte[][] externSignersCerts, boolean allowSig, boolean offerFileOpenDlg, boolean ocspMandatory, boolean modal) {
			arguments = new Object[] { records, externSignersCerts, allowSig, offerFileOpenDlg, ocspMandatory, modal };
			return new SecSignerVerifyResult(4);
		}
	}

	/**
	 * Has one property each of type double, short, char and char[], to exercise the mapper on
	 * primitives and characters through getters and setters.
	 */
	public static class Reading implements java.io.Serializable {
		private double value;
		private short count;
		private char unit;
		private char[] code;

		public double getValue() { return value; }
		public void setValue(double value) { this.value = value; }
		public short getCount() { return count; }
		public void setCount(short count) { this.count = count; }
		public char getUnit() { return unit; }
		public void setUnit(char unit) { this.unit = unit; }
		public char[] getCode() { return code; }
		public void setCode(char[] code) { this.code = code; }
	}

	@Test
	void beanWithPrimitiveAndCharPropertiesRoundTrips() throws Exception {
		Reading reading = new Reading();
		reading.setValue(2.5);
		reading.setCount((short) 7);
		reading.setUnit('g');
		reading.setCode(new char[] { 'A', 'b' });
		// Encodes under the element name "Reading" and decodes into a new instance of the same
		// class; each property is then compared with what was set.
		Reading decoded = (Reading) SoapBeanMapper.decodeObject(Reading.class, SoapBeanMapper.encodeObject(Reading.class, reading, "Reading"));
		assertEquals(2.5, decoded.getValue());
		assertEquals(7, decoded.getCount());
		assertEquals('g', decoded.getUnit());
		assertArrayEquals(new char[] { 'A', 'b' }, decoded.getCode());
	}

	/**
	 * Each int is cast to a byte, so values above 127 wrap: for example, 200 becomes -56. The
	 * tests only pass values below 128.
	 */
	private static String b64(int... bytes) {
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		return Base64.getEncoder().encodeToString(data);
	}

	private static String post(RecordingSigner signer, String operation, String parameters) throws Exception {
		// The operation element wraps one named after it plus "Req", so "sign" gives
		// <t:sign><t:signReq>, and the parameters go inside that.
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://welroren.de/ws/SecPKI/\">"
				+ "<s:Header/><s:Body><t:" + operation + "><t:" + operation + "Req>" + parameters + "</t:" + operation + "Req></t:" + operation + "></s:Body></s:Envelope>";
		byte[] body = envelope.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		// Content-Length counts the UTF-8 bytes of the body, so the "Ü" in the records counts as
		// two bytes; the header lines themselves are written as ISO-8859-1.
		request.write(("POST / HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		request.write(body);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		new SecSignerSoapHandler(false).handleRequest(new ByteArrayInputStream(request.toByteArray()), response, "http://localhost:1/", null, null, signer);
		// The whole response, with its status line, headers and SOAP body, is read back as UTF-8.
		return response.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Two records: the first has every field, including a file name with a non-ASCII letter to
	 * check UTF-8 decoding, and the second has only a one-byte document.
	 */
	private static final String RECORDS = "<t:SignatureRecord><t:SignatureRecordElem><t:Document>" + b64(1, 2, 3) + "</t:Document><t:DocumentType>5</t:DocumentType>"
			+ "<t:SignatureFormatType>4</t:SignatureFormatType><t:DocumentFileName>Übersicht.xml</t:DocumentFileName></t:SignatureRecordElem>"
			+ "<t:SignatureRecordElem><t:Document>" + b64(4) + "</t:Document></t:SignatureRecordElem></t:SignatureRecord>";

	private static void assertRecords(Object records) {
		SignatureRecord[] decoded = (SignatureRecord[]) records;
		assertEquals(2, decoded.length);
		assertArrayEquals(new byte[] { 1, 2, 3 }, decoded[0].getDocument());
		assertEquals(4, decoded[0].getSignatureFormatType());
		assertEquals("Übersicht.xml", decoded[0].getDocumentFileName());
		assertArrayEquals(new byte[] { 4 }, decoded[1].getDocument());
	}

	@Test
	void signRequestReachesSignerWithAllParametersAndReturnsTheFilledRecords() throws Exception {
		RecordingSigner signer = new RecordingSigner();
		String response = post(signer, "sign", RECORDS
				+ "<t:CipherCert><t:CipherCertElem>" + b64(10) + "</t:CipherCertElem><t:CipherCertElem>" + b64(11) + "</t:CipherCertElem></t:CipherCert>"
				+ "<t:SignatureKey>" + b64(20) + "</t:SignatureKey><t:SignatureCert>" + b64(30) + "</t:SignatureCert>"
				+ "<t:AttributeCert><t:AttributeCertElem>" + b64(40) + "</t:AttributeCertElem></t:AttributeCert>"
				+ "<t:Modal>true</t:Modal><t:AlwaysOnTop>true</t:AlwaysOnTop>");

		Object[] arguments = signer.arguments;
		assertRecords(arguments[0]);
		// Only the sign test checks the document type of the first record.
		assertEquals(5, ((SignatureRecord[]) arguments[0])[0].getDocumentType());
		assertArrayEquals(new byte[][] { { 10 }, { 11 } }, (byte[][]) arguments[1]);
		assertArrayEquals(new byte[] { 20 }, (byte[]) arguments[2]);
		assertArrayEquals(new byte[] { 30 }, (byte[]) arguments[3]);
		assertArrayEquals(new byte[][] { { 40 } }, (byte[][]) arguments[4]);
		assertEquals(true, arguments[5]);
		assertEquals(true, arguments[6]);
		assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
		// The response elements carry no namespace prefix, and the records sent in come back with
		// the signature that RecordingSigner set.
		assertTrue(response.contains("<SignResult><SignRes><SignatureRecord><SignatureRecordElem>"), response);
		assertTrue(response.contains("<Signature>" + b64(9, 8, 7) + "</Signature>"), response);
	}

	@Test
	void verifyRequestReachesSignerWithAllParametersAndReturnsItsStatus() throws Exception {
		RecordingSigner signer = new RecordingSigner();
		String response = post(signer, "verify", RECORDS
				+ "<t:ExternSignersCertsDer><t:ExternSignersCertsDerElem>" + b64(50) + "</t:ExternSignersCertsDerElem></t:ExternSignersCertsDer>"
				+ "<t:AllowSig>true</t:AllowSig><t:OfferFileOpenDlg>true</t:OfferFileOpenDlg><t:OcspMandatory>true</t:OcspMandatory>");

		Object[] arguments = signer.arguments;
		assertRecords(arguments[0]);
		assertArrayEquals(new byte[][] { { 50 } }, (byte[][]) arguments[1]);
		assertEquals(true, arguments[2]);
		assertEquals(true, arguments[3]);
		assertEquals(true, arguments[4]);
		// The verify request has no Modal element, so the last argument arrives as false.
		assertEquals(false, arguments[5]);
		assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"), response);
		assertTrue(response.contains("<VerifyResult><VerifyRes>"), response);
		assertTrue(response.contains("<Status>4</Status>"), response);
	}
}
