/*
 * Tests the verifier with WebStartSignIT's server, key fixture and run helpers. startServer points
 * WebStartSignIT.dir at this class's folder before starting them, then adds signatures, a time
 * stamp, OCSP answers, an evidence record and two config folders, v/ and p/, to the site. verify
 * puts verifier first in the steps, so WebStartLauncher starts SecVerifierWebStart, and sets the
 * code base to v/. It checks that the config was the first request and returns the remaining
 * request lines. Tests compare those lines, the printed result and message texts, the posted
 * fields or the saved files.
 */
package welroren.secsignersigg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.WebStartSignIT.base;
import static welroren.secsignersigg.WebStartSignIT.keys;
import static welroren.secsignersigg.WebStartSignIT.lines;
import static welroren.secsignersigg.WebStartSignIT.run;
import static welroren.secsignersigg.WebStartSignIT.site;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignersigg.WebStartSignIT.Request;

/**
 * Runs the packaged SecVerifierWebStart as its own process, as a web page starts it, against the
 * stand-in web server of WebStartSignIT; WebStartLauncher works its verify pages and dialogs. Each
 * job is checked by the URLs that the server saw called, what it received or what was saved.
 */
class WebStartVerifyIT {
	private static final byte[] LETTER = "Sehr geehrte Damen und Herren,\nanbei der Vertrag.\n".getBytes(UTF_8);
	@TempDir
	static Path dir;

	@BeforeAll
	static void startServer() throws Exception {
		// Must come before startServer, which creates the site, key store and log under
		// WebStartSignIT.dir.
		WebStartSignIT.dir = dir;
		WebStartSignIT.startServer();
		Files.createDirectories(site.resolve("v"));
		Files.write(dir.resolve("ca.cer"), keys.caCert.getEncoded());
		// The v/ config trusts the CA certificate written just above; backslashes become slashes
		// for the properties format.
		Files.writeString(site.resolve("v/secsigner.properties"), "trustAnchors=" + dir.resolve("ca.cer").toString().replace("\\", "/") + "\n");
		Files.write(site.resolve("docs/letter.p7s"), keys.cms(LETTER, false, keys.signerKeys, keys.signerCert));
		// cms with true gives the signature served as letter.p7m, which is also the data behind
		// the evidence record.
		byte[] attached = keys.cms(LETTER, true, keys.signerKeys, keys.signerCert);
		Files.write(site.resolve("docs/letter.p7m"), attached);
		Files.writeString(site.resolve("docs/changed.txt"), "Sehr geehrte Damen und Herren,\nanbei der geänderte Vertrag.\n");
		Files.write(site.resolve("docs/letter.tsr"), keys.timeStamp(LETTER));
		Files.write(site.resolve("docs/good.ocsp"), keys.ocsp(keys.signerCert, false));
		Files.write(site.resolve("docs/revoked.ocsp"), keys.ocsp(keys.signerCert, true));
		Files.write(site.resolve("docs/letter.ers"), keys.evidenceRecord(attached));
		// Signatures for a.txt and b.txt, already written by WebStartSignIT.startServer, for v5.
		for (String name : new String[] { "a", "b" })
			Files.write(site.resolve("docs/" + name + ".p7s"), keys.cms(Files.readAllBytes(site.resolve("docs/" + name + ".txt")), false, keys.signerKeys, keys.signerCert));
		Files.createDirectories(site.resolve("p"));
		// The p/ config is the v/ config plus plainDataPosted=true; v6 and v7 use it.
		Files.writeString(site.resolve("p/secsigner.properties"), Files.readString(site.resolve("v/secsigner.properties")) + "plainDataPosted=true\n");
	}

	@AfterAll
	static void stopServer() throws Exception {
		WebStartSignIT.stopServer();
	}

	/**
	 * Runs the verifier with the steps and parameters, its config from the server's folder v/ (or
	 * the -WebRunCodeBase of the parameters).
	 *
	 * @return the requests that the server saw after the config.
	 */
	static String verify(String steps, String... parameters) throws Exception {
		// The code base comes first, and the test's parameters follow; v7 passes its own
		// -WebRunCodeBase among them.
		List<String> all = new ArrayList<>(List.of("-WebRunCodeBase", base + "v/"));
		all.addAll(Arrays.asList(parameters));
		String requests = lines(run("verifier," + steps, all.toArray(new String[0])));
		// \w matches the one-letter folder, v or p, that the config was fetched from; only the
		// lines after the first '|' are returned.
		assertTrue(requests.matches("GET /\\w/secsigner.properties 200\\|.*"), requests + WebStartSignIT.output);
		return requests.substring(requests.indexOf('|') + 1);
	}

	static void shown(String text) {
		// WebStartLauncher prints "result:" and "message:" lines to the program output, which
		// launch keeps.
		assertTrue(WebStartSignIT.output.contains(text), WebStartSignIT.output);
	}

	@Test
	void v1DetachedSignatureWithItsDocumentFinishesAndWithAChangedOneErrs() throws Exception {
		// The unchanged document ends at the finish URL and the changed one at the error URL.
		assertEquals("GET /docs/letter.p7s 200|GET /docs/letter.txt 200|GET /finish 200", verify("verify", "-SignatureURL", base + "docs/letter.p7s", "-DocumentURL", base + "docs/letter.txt"));
		shown("result: Die Signatur ist gültig.");
		assertEquals("GET /docs/letter.p7s 200|GET /docs/changed.txt 200|GET /error 200", verify("verify", "-SignatureURL", base + "docs/letter.p7s", "-DocumentURL", base + "docs/changed.txt"));
	}

	@Test
	void v2AttachedSignatureFinishes() throws Exception {
		assertEquals("GET /docs/letter.p7m 200|GET /finish 200", verify("verify", "-SignatureURL", base + "docs/letter.p7m"));
		shown("result: Die Signatur ist gültig.");
	}

	@Test
	void v3InlineDataIsVerifiedWithoutPages() throws Exception {
		Base64.Encoder b64 = Base64.getEncoder();
		// With inline Base64 data and -Modal off, no page waits for input, so the step list is
		// empty and only finish is called.
		assertEquals("GET /finish 200", verify("", "-Base64Signature", b64.encodeToString(Files.readAllBytes(site.resolve("docs/letter.p7s"))), "-Base64Document", b64.encodeToString(LETTER), "-Modal", "off"));
	}

	@Test
	void v4TimeStampOcspAnswerAndEvidenceRecordFromUrlsAreChecked() throws Exception {
		String[] job = { "-SignatureURL", base + "docs/letter.p7m", "-TimestampURL", base + "docs/letter.tsr", "-OCSPResponseURL", base + "docs/good.ocsp", "-EvidenceRecordURL", base + "docs/letter.ers" };
		// Fetch order is signature, time stamp, OCSP answer, then evidence record.
		assertEquals("GET /docs/letter.p7m 200|GET /docs/letter.tsr 200|GET /docs/good.ocsp 200|GET /docs/letter.ers 200|GET /finish 200", verify("verify", job));
		// Index 5 holds the value of -OCSPResponseURL; the revoked answer must end at the error
		// URL.
		job[5] = base + "docs/revoked.ocsp";
		assertTrue(verify("verify", job).endsWith("GET /docs/revoked.ocsp 200|GET /docs/letter.ers 200|GET /error 200"));
	}

	@Test
	void v5TwoSignaturesWithTheirDocumentsAreVerified() throws Exception {
		assertEquals("GET /docs/a.p7s 200|GET /docs/b.p7s 200|GET /docs/a.txt 200|GET /docs/b.txt 200|GET /finish 200", verify("", "-SignatureURL.0", base + "docs/a.p7s", "-DocumentURL.0",
				base + "docs/a.txt", "-SignatureURL.1", base + "docs/b.p7s", "-DocumentURL.1", base + "docs/b.txt", "-Modal", "off"));
	}

	@Test
	void v6VerifiedSignatureDataAndExtraFieldsArePosted() throws Exception {
		// Calls run directly with the p/ config, so there is no config check. The post must carry
		// the fetched file as Signature and the letter inside it as SignedData.
		List<Request> requests = run("verifier,verify", "-WebRunCodeBase", base + "p/", "-SignatureURL", base + "docs/letter.p7m", "-PostURL", base + "post/verified", "-PostParams", "Ref, CaseNo", "-CaseNo", "A-17");
		assertTrue(lines(requests).endsWith("GET /docs/letter.p7m 200|POST /post/verified 200|GET /finish 200"), lines(requests));
		Request post = requests.get(requests.size() - 2);
		assertArrayEquals(Files.readAllBytes(site.resolve("docs/letter.p7m")), post.bytes("Signature"));
		assertArrayEquals(LETTER, post.bytes("SignedData"));
		assertEquals("A-17", post.fields().get("CaseNo"));
	}

	@Test
	void v7VerifiedSignatureIsSavedWhereTheUserSays() throws Exception {
		Path out = Files.createDirectories(dir.resolve("v7"));
		// With an empty -PostURL the save step stores the verified signature in out as the
		// signature file name plus .pkcs7.
		assertEquals("GET /docs/letter.p7m 200|GET /finish 200", verify("verify,save=" + out, "-WebRunCodeBase", base + "p/", "-SignatureURL", base + "docs/letter.p7m", "-PostURL", ""));
		assertArrayEquals(Files.readAllBytes(site.resolve("docs/letter.p7m")), Files.readAllBytes(out.resolve("letter.p7m.pkcs7")));
	}

	@Test
	void v8UserPicksTheFilesOnTheVerifyPages() throws Exception {
		// Both files are picked on the pages from disk, so only the finish call reaches the
		// server.
		assertEquals("GET /finish 200", verify("signature=" + site.resolve("docs/letter.p7s") + ",document=" + site.resolve("docs/letter.txt") + ",verify"));
		shown("result: Die Signatur ist gültig.");
	}

	@Test
	void v9LocalFileGivenAsPlainPathWithTheConfigOfTheProgramFolder() throws Exception {
		Path program = Files.createDirectories(dir.resolve("program"));
		// A program folder gets a copy of the jar, a link to target/lib and the v/ config; no
		// -WebRunCodeBase is given, so the config is read from that folder.
		Files.copy(Path.of("target/SecSigner.jar"), program.resolve("SecSigner.jar"));
		Files.createSymbolicLink(program.resolve("lib"), Path.of("target/lib").toAbsolutePath());
		Files.copy(site.resolve("v/secsigner.properties"), program.resolve("secsigner.properties"));
		List<String> command = WebStartSignIT.command("verifier,verify");
		// Index 3 of the command is the class path; swapping in the copied jar makes the program
		// folder the jar's location.
		command.set(3, command.get(3).replace("target/SecSigner.jar", program.resolve("SecSigner.jar").toString()));
		// The signature is a plain file path rather than a URL and is read without a request.
		command.addAll(List.of("-SignatureURL", site.resolve("docs/letter.p7m").toString(), "-FinishURL", base + "finish"));
		assertEquals("GET /finish 200", lines(WebStartSignIT.launch(command)), WebStartSignIT.output);
	}

	@Test
	void v10XmlSignatureAtTheNodePath() throws Exception {
		Files.writeString(site.resolve("docs/invoice.xml"), XmlSignTest.INVOICE);
		// The sign program first signs the invoice at the node path, and its result is then served
		// for verification.
		byte[] signed = WebStartSignIT.postThenFinish(run("sign", "-DocumentURL", base + "docs/invoice.xml", "-SignatureFormatType", "4", "-XmlDSigNodePath", "/*/*[1]")).bytes("Signature");
		Files.write(site.resolve("docs/invoice-signed.xml"), signed);
		// The next step passes one page before the verify steps; the same -XmlDSigNodePath tells
		// the verifier where the signature sits.
		assertEquals("GET /docs/invoice-signed.xml 200|GET /finish 200", verify("next,verify", "-SignatureURL", base + "docs/invoice-signed.xml", "-XmlDSigNodePath", "/*/*[1]"), WebStartSignIT.output);
	}

	@Test
	void missingSignatureGivesErrorMessageAndErrorUrl() throws Exception {
		// The 404 for the signature leads to an error message, which the ok step prints, and then
		// to the error URL.
		assertEquals("GET /docs/missing.p7s 404|GET /error 200", verify("ok", "-SignatureURL", base + "docs/missing.p7s"));
		shown("message: Fehler bei Signaturprüfung: Cannot load signature data from " + base + "docs/missing.p7s");
	}
}
