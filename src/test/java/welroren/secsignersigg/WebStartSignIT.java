/*
 * Starts the packaged program in a separate JVM with WebStartLauncher on its class path, pointed
 * at a local HTTP server run from stubs/WebPageServer.java, and judges each signing job by the
 * requests that server logged. startServer fills a site folder with documents, certificates, a
 * properties file and an old signature, picks a free loopback port, starts the server and polls
 * until it accepts connections. run adds the post, finish, cancel and error URLs and the soft key
 * store to the command. launch starts the program, waits for it and parses only the log lines
 * appended since it began, and postThenFinish picks the post that the finish call follows. The
 * static fields are shared state, which WebStartVerifyIT reuses by setting dir and calling
 * startServer itself.
 */
package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.XMLSignature;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs the packaged SecSignerWebStart as its own process, as a web page starts it, against the
 * stand-in web server stubs/WebPageServer.java; WebStartLauncher works its windows as a user does.
 * Each job is checked by what the server received.
 */
class WebStartSignIT {
	/**
	 * The java launcher of the running JVM, so the server and the program run on the same Java as
	 * the tests.
	 */
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	/**
	 * Served as docs/letter.txt; verified and decrypted results are compared against these bytes.
	 */
	private static final byte[] LETTER = "Sehr geehrte Damen und Herren,\nanbei der Vertrag.\n".getBytes(UTF_8);
	/**
	 * A static folder shared by all tests of the class and injected before the BeforeAll method
	 * runs; WebStartVerifyIT overwrites it with its own folder before calling startServer.
	 */
	@TempDir
	static Path dir;
	static SigningFixture keys;
	static Path site;
	static Path log;
	static String base;
	static Process server;
	/**
	 * Output of the last launched program; launch overwrites it on each run, and assertions use it
	 * as their failure message.
	 */
	static String output;

	/** A request that the server received: its line ("METHOD path status") and its form fields. */
	record Request(String line, Map<String, String> fields) {
		/**
		 * Form fields are logged Base64-encoded, so this decodes the named field's value back to
		 * bytes.
		 */
		byte[] bytes(String field) {
			return Base64.getDecoder().decode(fields.get(field));
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		keys = new SigningFixture();
		Security.addProvider(new BouncyCastleProvider()); // the program signs with RSA-PSS by default
		site = Files.createDirectories(dir.resolve("site"));
		Files.createDirectories(site.resolve("docs"));
		Files.write(site.resolve("docs/letter.txt"), LETTER);
		Files.writeString(site.resolve("docs/a.txt"), "Anlage A");
		Files.writeString(site.resolve("docs/b.txt"), "Anlage B");
		Files.write(site.resolve("docs/receiver.cer"), keys.receiverCert.getEncoded());
		// The site's properties point the program at the key store written by the fixture.
		// Backslashes become forward slashes because the properties format reads a backslash as an
		// escape, which would break a Windows path.
		Files.writeString(site.resolve("secsigner.properties"), "softKeyStore=" + keys.writeKeyStore(dir).toString().replace("\\", "/") + "\n");
		// A signature over the letter from keys.otherSignature, served for s5, which expects two
		// signers after co-signing it.
		Files.write(site.resolve("docs/letter.txt.p7s"), keys.otherSignature(LETTER));

		int port;
		// Binding port 0 on loopback lets the system choose a free port, which is read and then
		// released for the server.
		try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		base = "http://127.0.0.1:" + port + "/";
		log = dir.resolve("requests.log");
		// The server runs as a single-file source program with the arguments port, site folder and
		// request log. Its combined output goes to server.out, which is shown if it fails to
		// start.
		server = new ProcessBuilder(JAVA, "stubs/WebPageServer.java", Integer.toString(port), site.toString(), log.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.out").toFile()).start();
		// Polls by connecting every 100 ms and returns on the first connection. The start fails
		// with the server output after more than 300 failed attempts, about 30 seconds, or as soon
		// as the server process has died.
		for (int attempt = 0;; attempt++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return;
			} catch (java.io.IOException e) {
				if (attempt > 300 || !server.isAlive())
					throw new AssertionError("The web server did not start: " + Files.readString(dir.resolve("server.out")), e);
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopServer() throws Exception {
		// waitFor after destroy makes sure the server process has ended before the test folder is
		// removed.
		server.destroy();
		server.waitFor();
	}

	static String location(Class<?> type) throws Exception {
		// Turns a class's code source into a file path, used to put the JUnit and opentest4j jars
		// on the child class path next to target/test-classes.
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * @return the start of the command that runs the program through WebStartLauncher with the steps.
	 */
	static List<String> command(String steps) throws Exception {
		// user.home is set to the test folder so the program's files under the home folder stay
		// out of the real one. The list is mutable so callers can append parameters, and index 3
		// holds the class path, which WebStartVerifyIT.v9 rewrites.
		return new ArrayList<>(List.of(JAVA, "-Duser.home=" + dir, "-cp", String.join(File.pathSeparator, "target/SecSigner.jar", "target/test-classes",
				location(Test.class), location(org.opentest4j.AssertionFailedError.class)), WebStartLauncher.class.getName(), steps));
	}

	/**
	 * Runs the program with the steps and parameters, after the key store and the server's PostURL,
	 * FinishURL, CancelURL and ErrorURL.
	 */
	static List<Request> run(String steps, String... parameters) throws Exception {
		List<String> command = command(steps);
		// Parameters of the test are appended after these defaults; s11 and s12 append an empty
		// -PostURL after this one and expect no post request.
		command.addAll(List.of("-PostURL", base + "post/sign", "-FinishURL", base + "finish", "-CancelURL", base + "cancel", "-ErrorURL", base + "error",
				"-softKeyStore", dir.resolve("signer.p12").toString()));
		command.addAll(Arrays.asList(parameters));
		return launch(command);
	}

	/**
	 * Runs the command and keeps the program's output in {@link #output}.
	 *
	 * @return the requests that the server received meanwhile.
	 */
	static List<Request> launch(List<String> command) throws Exception {
		// The server appends to one log for all tests, so the size before this run marks where
		// this run's requests start.
		long seen = Files.exists(log) ? Files.size(log) : 0;
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("program.out").toFile());
		// A UTF-8 locale for the child, so the German texts it prints read back correctly as
		// UTF-8.
		builder.environment().put("LC_ALL", "C.UTF-8");
		Process program = builder.start();
		// A run that has not ended within 120 seconds is killed so a window waiting for input
		// cannot stall the build; the assertion below then fails with the output.
		boolean ended = program.waitFor(120, TimeUnit.SECONDS);
		if (!ended)
			program.destroyForcibly().waitFor();
		output = Files.readString(dir.resolve("program.out"));
		// Exit value 0 is required; WebStartLauncher exits with 3 when a step throws.
		assertTrue(ended && program.exitValue() == 0, output);
		List<Request> requests = new ArrayList<>();
		byte[] all = Files.exists(log) ? Files.readAllBytes(log) : new byte[0];
		// Log format: a request line, then one tab-indented name=value line per form field
		// belonging to the request above it. Splitting at the first '=' keeps the '=' padding of
		// Base64 values in the value.
		for (String line : new String(all, (int) seen, all.length - (int) seen, UTF_8).split("\n")) {
			if (line.startsWith("\t"))
				requests.get(requests.size() - 1).fields.put(line.substring(1, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
			else if (!line.isEmpty())
				requests.add(new Request(line, new LinkedHashMap<>()));
		}
		return requests;
	}

	static String lines(List<Request> requests) {
		// Joins the request lines with '|', e.g. "GET /docs/a.txt 200|GET /finish 200", the form
		// that the assertions compare.
		return requests.stream().map(Request::line).collect(Collectors.joining("|"));
	}

	/** @return the one post, which the finish URL follows. */
	static Request postThenFinish(List<Request> requests) {
		// The last two requests must be the post answered with 200 and then the finish call, so
		// the post is second to last.
		assertTrue(lines(requests).endsWith("POST /post/sign 200|GET /finish 200"), lines(requests) + output);
		return requests.get(requests.size() - 2);
	}

	@Test
	void s1DocumentFromUrlIsSignedPostedAndFinished() throws Exception {
		// Signature must be CMS over the letter with exactly one signer, and SignedData must carry
		// the letter itself.
		Request post = postThenFinish(run("sign", "-DocumentURL", base + "docs/letter.txt"));
		keys.verify(post.bytes("Signature"), LETTER, 1);
		assertArrayEquals(LETTER, post.bytes("SignedData"));
	}

	@Test
	void s2SeveralDocumentsGetOneSignatureEach() throws Exception {
		// Indexed parameters .0 and .1 give the indexed fields Signature.0 and Signature.1.
		// -PostFileName on adds FileName.n, here the last path segment of the URL.
		Request post = postThenFinish(run("sign", "-DocumentURL.0", base + "docs/a.txt", "-DocumentURL.1", base + "docs/b.txt", "-PostFileName", "on"));
		keys.verify(post.bytes("Signature.0"), "Anlage A".getBytes(UTF_8), 1);
		keys.verify(post.bytes("Signature.1"), "Anlage B".getBytes(UTF_8), 1);
		assertEquals("b.txt", new String(post.bytes("FileName.1"), UTF_8));
	}

	@Test
	void s3ConfigAndRelativeUrlsComeFromTheCodeBase() throws Exception {
		// The run defaults are left out: the document URL is relative, and the request order shows
		// that the config and then the document are fetched from -WebRunCodeBase.
		List<String> command = command("sign");
		command.addAll(List.of("-WebRunCodeBase", base, "-DocumentURL", "docs/letter.txt", "-PostURL", base + "post/sign", "-FinishURL", base + "finish"));
		List<Request> requests = launch(command);
		assertTrue(lines(requests).startsWith("GET /secsigner.properties 200|GET /docs/letter.txt 200|"), lines(requests));
		keys.verify(postThenFinish(requests).bytes("Signature"), LETTER, 1);
	}

	@Test
	void s4InlineTextAndBase64DocumentsAreSigned() throws Exception {
		// -Document is URL-encoded text: %C3%BC and %C3%9F decode as UTF-8 to ü and ß, while '+'
		// stays a plus sign, as the expected bytes show.
		keys.verify(postThenFinish(run("sign", "-Document", "Gr%C3%BC%C3%9Fe+an+alle")).bytes("Signature"), "Grüße+an+alle".getBytes(UTF_8), 1);
		// Bytes including zero and 0xff travel as -DocumentBase64 and must come back as the signed
		// content.
		byte[] binary = { 0, 1, 2, (byte) 0xff };
		Request post = postThenFinish(run("sign", "-DocumentBase64", Base64.getEncoder().encodeToString(binary)));
		keys.verify(post.bytes("Signature"), binary, 1);
	}

	@Test
	void s5OldSignatureIsCoSigned() throws Exception {
		Request post = postThenFinish(run("sign", "-DocumentURL", base + "docs/letter.txt", "-OldSignatureURL", base + "docs/letter.txt.p7s"));
		// Co-signing the served old signature leaves two signers in the result.
		keys.verify(post.bytes("Signature"), LETTER, 2);
	}

	@Test
	void s6SignatureAndDocumentAreEncryptedForTheRecipient() throws Exception {
		Request post = postThenFinish(run("sign", "-DocumentURL", base + "docs/letter.txt", "-CipherCertURL", base + "docs/receiver.cer"));
		// Both fields are encrypted for the receiver certificate; decrypting with the fixture's
		// receiver key gives back the signed CMS and the letter.
		keys.verify(keys.decrypt(post.bytes("Signature")), LETTER, 1);
		assertArrayEquals(LETTER, keys.decrypt(post.bytes("SignedData")));
	}

	@Test
	void s7EncryptOnlyPostsTheCiphertextOnlyWhenEmptyDocumentsAreAllowed() throws Exception {
		String[] job = { "-EncryptDataOnly", "on", "-DocumentURL", base + "docs/letter.txt", "-CipherCertURL", base + "docs/receiver.cer" };
		List<String> allowed = new ArrayList<>(Arrays.asList(job));
		allowed.addAll(List.of("-allowEmptyDocuments", "true"));
		// An empty step list makes WebStartLauncher do nothing; with -allowEmptyDocuments,
		// Signature is posted empty and SignedData carries the ciphertext.
		Request post = postThenFinish(run("", allowed.toArray(new String[0])));
		assertEquals("", post.fields.get("Signature"));
		assertArrayEquals(LETTER, keys.decrypt(post.bytes("SignedData")));

		// Without that flag the job is refused: the ok step prints and confirms the error message,
		// and after fetching the certificate and the letter only the error URL is called.
		List<Request> refused = run("ok", job);
		assertTrue(output.contains("message: Übertragungsfehler: ") && output.contains("Signature has not been created."), output);
		assertEquals("GET /docs/receiver.cer 200|GET /docs/letter.txt 200|GET /error 200", lines(refused));
	}

	@Test
	void s8InitPostsTheCertificatesOfTheCard() throws Exception {
		// A second certificate for the receiver keys, issued by the fixture CA with
		// digital-signature usage, serves as the card's authentication certificate.
		X509Certificate authCert = SigningFixture.certificate("CN=Erika Mustermann (Auth)", keys.receiverKeys, "CN=Test CA", keys.caKeys.getPrivate(), false, KeyUsage.digitalSignature);
		Path authKeyStore = keys.writeKeyStore(dir, "card-aut.p12", keys.receiverKeys, authCert);
		// The card stub reads its signature and authentication keys from the two key stores; init
		// posts both certificates, which must match byte for byte.
		Request post = postThenFinish(run("init", "-Init", "on", "-cardClass", "SmartCardStub", "-cardStub.signatureKeyStore", dir.resolve("signer.p12").toString(),
				"-cardStub.authKeyStore", authKeyStore.toString()));
		assertArrayEquals(keys.signerCert.getEncoded(), post.bytes("Base64IdentityCert"));
		assertArrayEquals(authCert.getEncoded(), post.bytes("Base64UtilityCert"));
	}

	@Test
	void s9PdfGetsItsStampWhereTheParametersSay() throws Exception {
		Files.write(site.resolve("docs/contract.pdf"), SigningFixture.pdf(null, "Vertrag", "Anlage"));
		// Format type 3 makes a PDF signature. The stamp goes on page 2 at x 350, y 80 with size
		// 200 x 60, and the reason is passed Base64-encoded and must read back as the asserted
		// text.
		Request post = postThenFinish(run("sign", "-DocumentURL", base + "docs/contract.pdf", "-SignatureFormatType", "3", "-PDFAnnotation.displayAnnotation", "on",
				"-PDFAnnotation.sigPositionArray.0.page", "2", "-PDFAnnotation.sigPositionArray.0.x", "350", "-PDFAnnotation.sigPositionArray.0.y", "80",
				"-PDFAnnotation.width", "200", "-PDFAnnotation.height", "60", "-PDFAnnotation.reasonBase64", "RnJlaWdhYmU="));
		keys.verifyPdf(post.bytes("Signature"), 1);
		try (PDDocument pdf = Loader.loadPDF(post.bytes("Signature"))) {
			PDAnnotationWidget widget = pdf.getSignatureFields().get(0).getWidgets().get(0);
			PDRectangle r = widget.getRectangle();
			// The rectangle is compared as lower-left x, y, width and height, so x and y name the
			// lower-left corner.
			assertArrayEquals(new float[] { 350, 80, 200, 60 }, new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() });
			// The page parameter is one-based: page 2 is pdf page index 1, whose annotations must
			// hold the widget.
			assertTrue(pdf.getPage(1).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()));
			assertEquals("Freigabe", pdf.getLastSignatureDictionary().getReason());
		}
		// an empty switch is off: the signature gets no stamp
		post = postThenFinish(run("sign", "-DocumentURL", base + "docs/contract.pdf", "-SignatureFormatType", "3", "-PDFAnnotation.displayAnnotation", "", "-PDFAnnotation.showdate", ""));
		keys.verifyPdf(post.bytes("Signature"), 1);
		try (PDDocument pdf = Loader.loadPDF(post.bytes("Signature"))) {
			assertEquals(0, pdf.getSignatureFields().get(0).getWidgets().get(0).getRectangle().getWidth());
		}
	}

	@Test
	void s10XmlGetsItsSignatureAtTheNodeWithTheIdOverTheFilteredPart() throws Exception {
		Files.writeString(site.resolve("docs/invoice.xml"), XmlSignTest.INVOICE);
		// Format type 4 makes an XML signature placed at the root's first child. The
		// Base64-encoded XPath, with the inv prefix mapped by the namespace pair, selects the
		// filtered part to sign.
		Request post = postThenFinish(run("sign", "-DocumentURL", base + "docs/invoice.xml", "-SignatureFormatType", "4", "-XmlDSigNodePath", "/*/*[1]",
				"-XmlDSigSignatureId", "sig-1", "-XmlDSigTransformMethod", "0", "-XmlDSigXPathExpressionBase64", Base64.getEncoder().encodeToString("/inv:Invoice/inv:Body".getBytes(UTF_8)),
				"-XmlDSigNameSpace.0.Key", "inv", "-XmlDSigNameSpace.0.Value", "urn:example:invoice"));
		Document document = SigningFixture.xml(post.bytes("Signature"));
		Element signature = (Element) document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		assertEquals("inv:Head", signature.getParentNode().getNodeName());
		assertEquals("sig-1", signature.getAttribute("Id"));
		// Changing an attribute of the root element must leave the signature valid, because only
		// the body is signed.
		document.getDocumentElement().setAttribute("Status", "bezahlt"); // outside the signed Body
		assertTrue(keys.validXml(document));
	}

	@Test
	void s11ChosenFileIsSignedAndSavedWhereTheUserSays() throws Exception {
		Path out = Files.createDirectories(dir.resolve("s11"));
		// The steps run in order: choose the letter in the open dialog, sign, then save into out
		// under the suggested name. With the empty -PostURL, only the finish call reaches the
		// server.
		List<Request> requests = run("open=" + site.resolve("docs/letter.txt") + ",sign,save=" + out, "-FileSubject", "Bitte Dokument wählen", "-PostURL", "");
		// The suggested name is the document name plus .pkcs7.
		keys.verify(Files.readAllBytes(out.resolve("letter.txt.pkcs7")), LETTER, 1);
		assertEquals("GET /finish 200", lines(requests));
	}

	@Test
	void s12SignaturesAreWrittenToTheGivenPathsAndFinishIsCalledOnce() throws Exception {
		// Document 0 is a file: URI read from disk, so only document 1 shows up as a GET. Each
		// signature goes to its own path, and finish is called once.
		List<Request> requests = run("sign", "-DocumentURL.0", site.resolve("docs/letter.txt").toUri().toString(), "-DocumentURL.1", base + "docs/a.txt",
				"-SignaturePath.0", dir.resolve("s12-0.p7s").toString(), "-SignaturePath.1", dir.resolve("s12-1.p7s").toString(), "-PostURL", "");
		keys.verify(Files.readAllBytes(dir.resolve("s12-0.p7s")), LETTER, 1);
		keys.verify(Files.readAllBytes(dir.resolve("s12-1.p7s")), "Anlage A".getBytes(UTF_8), 1);
		assertEquals("GET /docs/a.txt 200|GET /finish 200", lines(requests));
	}

	@Test
	void s13DocumentStreamIsSignedWithoutPostingTheData() throws Exception {
		// The letter is fetched as a stream and signed, and with -PostSignedData off no SignedData
		// field is posted.
		Request post = postThenFinish(run("sign", "-DocumentStreamURL", base + "docs/letter.txt", "-PostSignedData", "off"));
		keys.verify(post.bytes("Signature"), LETTER, 1);
		assertFalse(post.fields.containsKey("SignedData"));
	}

	@Test
	void s14ExtraFieldsArePostedInTheGivenCharset() throws Exception {
		// -PostParams names extra fields, separated by a comma and blank, whose values come from
		// parameters of the same names. With ISO-8859-1 the ü of the case number must still reach
		// the log intact.
		Request post = postThenFinish(run("sign", "-DocumentURL", base + "docs/letter.txt", "-PostParams", "SessionId, CaseNo", "-SessionId", "4711", "-CaseNo", "Akte Müller",
				"-PostSignerAndSigningTime", "on", "-PostSignCertSerialNumber", "on", "-PostCertificates", "on", "-CharSet", "ISO-8859-1"));
		assertEquals("4711", post.fields.get("SessionId"));
		assertEquals("Akte Müller", post.fields.get("CaseNo"));
		assertEquals("Erika Mustermann", post.fields.get("Signer"));
		// The signing time changes per run, so only its dd.MM.yyyy HH:mm:ss shape is checked.
		assertTrue(post.fields.get("SigningTime").matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"), post.fields.get("SigningTime"));
		assertEquals(keys.signerCert.getSerialNumber().toString(), post.fields.get("SignCertSerialNumber"));
		assertArrayEquals(keys.signerCert.getEncoded(), post.bytes("Base64IdentityCert"));
	}

	@Test
	void missingDocumentGivesErrorDialogAndErrorUrlAndCancelCallsCancelUrl() throws Exception {
		// A 404 for the document leads to a data-error message, which the ok step prints and
		// confirms, and then to the error URL.
		List<Request> missing = run("ok", "-DocumentURL", base + "docs/missing.txt");
		assertTrue(output.contains("message: Datenfehler: Von der URL " + base + "docs/missing.txt konnten keine Daten gelesen werden"), output);
		assertEquals("GET /docs/missing.txt 404|GET /error 200", lines(missing));

		// Cancelling on the signing pages calls the cancel URL after the document was fetched.
		assertEquals("GET /docs/letter.txt 200|GET /cancel 200", lines(run("cancel", "-DocumentURL", base + "docs/letter.txt")));
	}
}
