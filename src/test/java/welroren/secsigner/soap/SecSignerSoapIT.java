/*
 * Runs the packaged server jar as a separate Java process on a free loopback port and checks it
 * over plain HTTP: the WSDL answer to a GET, SOAP faults for failing sign and verify calls, and a
 * dropped connection for an envelope without a body. The process is started once before all tests
 * and destroyed after them, so the three tests share one server. The last test relies on this to
 * show that a rejected request leaves the server serving. The server's home folder is a temporary
 * directory whose server.log collects its output.
 */
package welroren.secsigner.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the packaged SOAP server on a loopback port and talks HTTP to it.
 */
class SecSignerSoapIT {
	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
	private static final String XSD_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

	/**
	 * Static so that JUnit fills it before the static start method runs; it serves as the server's
	 * user.home and holds its log.
	 */
	@TempDir
	static Path home;
	private static Process server;
	private static int port;
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	@BeforeAll
	static void startServer() throws Exception {
		// Binding port 0 makes the system pick a free port; the probe socket is closed again so
		// the server can bind that port.
		try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Needs target/SecSigner.jar, so the jar must be built before this test runs.
		server = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", "target/SecSigner.jar", "welroren.secsigner.soap.SecSignerSoap", "-port", Integer.toString(port), "-bindaddr", "127.0.0.1")
				.redirectErrorStream(true).redirectOutput(home.resolve("server.log").toFile()).start();
		// Polls by connecting until the server accepts. Each failed attempt waits 100 ms, and the
		// test aborts with the server log as message after more than 150 failures, about 15
		// seconds, or as soon as the process has exited.
		for (int attempt = 0;; attempt++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			}
			catch (java.io.IOException e) {
				if (attempt > 150 || !server.isAlive())
					throw new AssertionError("The server did not start: " + Files.readString(home.resolve("server.log")), e);
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to end means it no longer uses the temporary folder when that
		// folder is removed.
		server.waitFor();
	}

	private static HttpResponse<String> get() throws Exception {
		return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/?wsdl")).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:t=\"http://welroren.de/ws/SecPKI/\">" + body + "</s:Envelope>";
	}

	/**
	 * Builds the operation element around operationReq with one SignatureRecordElem holding a
	 * base64 document and format type 1; the same shape serves sign and verify.
	 */
	private static String request(String operation) {
		return "<t:" + operation + "><t:" + operation + "Req><t:SignatureRecord><t:SignatureRecordElem><t:Document>SGVsbG8=</t:Document>"
				+ "<t:SignatureFormatType>1</t:SignatureFormatType></t:SignatureRecordElem></t:SignatureRecord></t:" + operation + "Req></t:" + operation + ">";
	}

	@Test
	void getReturnsWsdlWhoseSchemaAcceptsSignAndVerifyRequests() throws Exception {
		HttpResponse<String> response = get();
		assertEquals(200, response.statusCode());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document wsdl = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)));

		Element portType = (Element) wsdl.getElementsByTagNameNS(WSDL_NS, "portType").item(0);
		NodeList operations = portType.getElementsByTagNameNS(WSDL_NS, "operation");
		assertEquals(2, operations.getLength());
		assertEquals("sign", ((Element) operations.item(0)).getAttribute("name"));
		assertEquals("verify", ((Element) operations.item(1)).getAttribute("name"));
		assertTrue(response.body().contains("<xsd:complexType name=\"SignatureRecord\">"), response.body());

		// Compiles the first embedded XML Schema; validate throws on any request the schema
		// rejects, which fails the test.
		Element schema = (Element) wsdl.getElementsByTagNameNS(XSD_NS, "schema").item(0);
		javax.xml.validation.Validator validator = SchemaFactory.newInstance(XSD_NS).newSchema(new DOMSource(schema)).newValidator();
		// Inserts the optional AttributeCert and Modal elements before the closing signReq tag, so
		// the schema is also checked against them.
		String sign = request("sign").replace("</t:signReq>", "<t:AttributeCert><t:AttributeCertElem>AQ==</t:AttributeCertElem></t:AttributeCert><t:Modal>true</t:Modal></t:signReq>");
		// Dropping every t: prefix and declaring the service namespace as default on the root
		// keeps each element in that namespace.
		validator.validate(new StreamSource(new StringReader(sign.replace("t:", "").replace("<sign>", "<sign xmlns=\"http://welroren.de/ws/SecPKI/\">"))));
		validator.validate(new StreamSource(new StringReader(request("verify").replace("t:", "").replace("<verify>", "<verify xmlns=\"http://welroren.de/ws/SecPKI/\">"))));
	}

	@Test
	void failureInsideSecSignerComesBackAsSoapFault() throws Exception {
		for (String operation : new String[] { "sign", "verify" }) {
			HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).timeout(java.time.Duration.ofSeconds(30))
					.header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"" + operation + "\"")
					.POST(HttpRequest.BodyPublishers.ofString(envelope("<s:Body>" + request(operation) + "</s:Body>"))).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(500, response.statusCode());
			// The fault must name SecSigner.sign() or SecSigner.verify() and carry StatusCode -1.
			assertTrue(response.body().contains("<faultcode>soapenv:Server</faultcode><faultstring>SecSigner." + operation + "() failed: "), response.body());
			assertTrue(response.body().contains("<StatusCode>-1</StatusCode>"), response.body());
		}
	}

	@Test
	void envelopeWithoutBodyGetsNoAnswerAndNextRequestIsServed() throws Exception {
		byte[] body = envelope("<s:Header/>").getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A server that neither answers nor closes then fails the read with a timeout instead
			// of hanging the test.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(("POST / HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/xml\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
			InputStream in = socket.getInputStream();
			// -1 is end of stream: the server closed the connection without sending a single byte.
			assertEquals(-1, in.read());
		}
		// A fresh WSDL request must still succeed afterwards.
		assertEquals(200, get().statusCode());
	}
}
