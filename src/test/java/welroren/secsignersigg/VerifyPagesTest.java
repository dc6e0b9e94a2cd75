/*
 * Drives the verify pages of SecSigner through Swing from the test thread while signer.verify runs
 * on a background thread through SigningFixture.inBackground, so the blocking call and the page
 * clicks proceed side by side. Each test builds signature data with SigningFixture and starts
 * verify. It then waits for named components, clicks named buttons and reads texts until the last
 * next closes the pages and the status future yields the result code. The third test swaps the JVM
 * default uncaught-exception handler to collect errors from the event thread and sets it back to
 * null in finally.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.MessageResources;

/**
 * The verify pages: with no signature given, the user picks the signature and its document,
 * sees the signatures of the file, the result with its report, the details and the document.
 */
class VerifyPagesTest {
	@Test
	void userPicksTheFilesAndSeesResultDetailsAndDocument(@TempDir Path folder) throws Exception {
		// The fixture holds the CA, the signer keys and the signer certificate used to build the
		// CMS data and the trust settings.
		SigningFixture keys = new SigningFixture();
		byte[] document = "Rechnung 4711".getBytes(StandardCharsets.UTF_8);
		// cms is called with false here, and the document is written as its own file, because the
		// document is picked on its own page below.
		Path signatureFile = Files.write(folder.resolve("rechnung.p7s"), keys.cms(document, false, keys.signerKeys, keys.signerCert));
		Path documentFile = Files.write(folder.resolve("rechnung.txt"), document);
		// trustingCa(folder) supplies the properties under which the fixture's signer chain can be
		// checked.
		SecSigner signer = new SecSigner(null, keys.trustingCa(folder), folder.toString());
		// verify blocks until the pages close, so it runs in the background. An empty
		// SignatureRecord leaves the signature and the document to be chosen through
		// chooseSignature and chooseFile.
		Future<Integer> status = SigningFixture.inBackground(() -> signer.verify(new SignatureRecord[] { new SignatureRecord() }, null, false, true, false, false).getStatus());

		SigningFixture.chooseFile("chooseSignature", signatureFile);
		SigningFixture.chooseFile("chooseFile", documentFile);
		SigningFixture.click("next");
		// The signers list appears only after next; waitFor returns the component once it exists
		// under that name.
		JList<?> signers = (JList<?>) SigningFixture.waitFor("signers");
		assertEquals(1, signers.getModel().getSize());
		// Each list entry ends with that signer's status text; the whole entry is the failure
		// message.
		assertTrue(signers.getModel().getElementAt(0).toString().endsWith("Die Signatur ist gültig."), signers.getModel().getElementAt(0).toString());
		SigningFixture.click("next");
		assertEquals("Die Signatur ist gültig.", SigningFixture.text("result"));
		String report = SigningFixture.text("report");
		assertTrue(report.contains("Mustermann"), report);
		SigningFixture.click("details");
		// details given to the page show behind its Details button, plain text as plain text
		CertificateView detail = (CertificateView) SigningFixture.waitFor("signatureDetail");
		// The text is set on the event thread. The loop then clicks only the visible button whose
		// label equals message resource 91000008, which puts the details into the scroll pane.
		SwingUtilities.invokeAndWait(() -> detail.setDetailsText("Seriennummer: 4711\nAussteller: CN=Test-CA"));
		for (Component button : detail.getComponents())
			if (button.isVisible() && button instanceof AbstractButton && MessageResources.getText(91000008).equals(((AbstractButton) button).getText()))
				SwingUtilities.invokeAndWait(((AbstractButton) button)::doClick);
		// After the click, the scroll pane's view must be a JTextArea holding the text unchanged,
		// line break included.
		Component view = ((JScrollPane) detail.defaultComponent).getViewport().getView();
		assertEquals("Seriennummer: 4711\nAussteller: CN=Test-CA", assertInstanceOf(JTextArea.class, view).getText());
		// previous returns from the details to the result page, where showDocument opens the page
		// with the document text.
		SigningFixture.click("previous");
		SigningFixture.click("showDocument");
		assertEquals("Rechnung 4711", SigningFixture.text("document"));
		SigningFixture.click("previous");
		SigningFixture.click("next");
		// 1 is the status asserted for this valid signature once the final next closes the pages.
		// The 30 second bound keeps a dialog that never closes from hanging the test.
		assertEquals(1, status.get(30, TimeUnit.SECONDS));
	}

	@Test
	void modalVerifyOfAGivenSignatureShowsTheOcspAnswerThatWasChecked(@TempDir Path folder) throws Exception {
		SigningFixture keys = new SigningFixture();
		byte[] document = "Rechnung 4711".getBytes(StandardCharsets.UTF_8);
		// The record already carries the signature, the document and an OCSP answer for the first
		// signer, so no file pages come first and the test starts at the signers list.
		SignatureRecord record = new SignatureRecord();
		record.setSignature(keys.cms(document, false, keys.signerKeys, keys.signerCert));
		record.setDocument(document);
		record.setOCSPResponseFirstSigner(keys.ocsp(keys.signerCert, false));
		SecSigner signer = new SecSigner(null, keys.trustingCa(folder), folder.toString());
		Future<Integer> status = SigningFixture.inBackground(() -> signer.verify(new SignatureRecord[] { record }, null, false, false, true, true).getStatus());

		SigningFixture.waitFor("signers");
		SigningFixture.click("next");
		// The ocsp page shows the answer attached to the record; made with false, it must report
		// the certificate as not revoked.
		SigningFixture.click("ocsp");
		assertTrue(SigningFixture.text("ocsp").contains("Das Zertifikat ist nicht gesperrt."), SigningFixture.text("ocsp"));
		SigningFixture.click("previous");
		SigningFixture.click("next");
		assertEquals(1, status.get(30, TimeUnit.SECONDS));
	}

	@Test
	void aSignatureThatCannotBeReadIsNamedOnBothPagesWithoutAnExceptionOnTheEventThread(@TempDir Path folder) throws Exception {
		// These bytes hold no CMS structure, so both the signers page and the result page must
		// name the no-signature case.
		SignatureRecord record = new SignatureRecord();
		record.setSignature("keine Signatur".getBytes(StandardCharsets.UTF_8));
		record.setDocument("Rechnung 4711".getBytes(StandardCharsets.UTF_8));
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// Exceptions thrown on the Swing event thread land in this list, so the last assertion can
		// show that none occurred.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			SecSigner signer = new SecSigner(null, new Properties(), folder.toString());
			Future<Integer> status = SigningFixture.inBackground(() -> signer.verify(new SignatureRecord[] { record }, null, false, false, false, true).getStatus());

			SigningFixture.waitFor("signers");
			assertEquals("Die Daten enthalten keine Signatur.", SigningFixture.text("status"));
			SigningFixture.click("next");
			assertEquals("Die Daten enthalten keine Signatur.", SigningFixture.text("result"));
			SigningFixture.click("next");
			// -2 is the status asserted for data that holds no signature.
			assertEquals(-2, status.get(30, TimeUnit.SECONDS));
			assertEquals(List.of(), uncaught);
		} finally {
			// Resetting to null keeps the collecting handler from catching exceptions of later
			// tests in the same JVM.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}
}
