/*
 * Signs PDFs with SecSigner in format type 3, end to end, and inspects the output bytes with
 * PDFBox and Bouncy Castle. makeKeys writes one keystore, and the shared config points at it;
 * tests use that config or layer settings over it. sign starts SecSigner on a background thread so
 * the test thread can work the Swing pages through the fixture's waitFor, click and type helpers,
 * and then waits on the Future. Results are read back with widget, which reports the page and
 * rectangle of a signature widget, and with keys.verifyPdf, which is given the expected number of
 * signatures. Test PDFs come from the fixture's pdf builder, optionally changed by a callback such
 * as textField or an outline builder.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welroren.secsignersigg.SigningFixture.click;
import static welroren.secsignersigg.SigningFixture.inBackground;
import static welroren.secsignersigg.SigningFixture.pdf;
import static welroren.secsignersigg.SigningFixture.signFromSignPage;
import static welroren.secsignersigg.SigningFixture.signThrough;
import static welroren.secsignersigg.SigningFixture.waitFor;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.SignerInformation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.MessageResources;

/**
 * PDF signatures (format 3) through SecSigner and its real pages, checked with PDFBox and Bouncy
 * Castle: invisible, with a stamp at a position, in a form field, at a bookmark and a keyword,
 * dragged on the annotation page, co-signed, refused; a form text field filled; the SOAP sign.
 */
class PdfSignTest {
	/**
	 * JUnit creates this directory once for the static field, so the keystore and the signer's
	 * working folder share it. The text file of the refusal test is written here as well.
	 */
	@TempDir
	static Path folder;
	/**
	 * Holds the key material and verification helpers shared by all tests; makeKeys sets it before
	 * any test runs.
	 */
	static SigningFixture keys;
	/**
	 * Holds the base settings. Tests that need extra switches wrap it in new Properties(config),
	 * so their additions fall back to these defaults without changing the shared object.
	 */
	static Properties config = new Properties();

	@BeforeAll
	static void makeKeys() throws Exception {
		keys = new SigningFixture();
		// Points SecSigner at the soft keystore that the fixture writes into the temp folder; the
		// pages then unlock it with SigningFixture.PIN.
		config.setProperty("softKeyStore", keys.writeKeyStore(folder).toString());
	}

	/**
	 * Builds a record for format type 3 around the PDF bytes. The invisible and dragged-stamp
	 * tests pass a null stamp, so no annotation is preset.
	 */
	private static SignatureRecord record(byte[] pdf, PDFAnnotationDataItem stamp) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(pdf);
		record.setSignatureFormatType(3);
		record.setPDFAnnotation(stamp);
		return record;
	}

	/**
	 * Returns an annotation with display switched on and nothing else set. Each test adds only the
	 * position hint it checks, and where no size is given the widget comes out 180 by 60.
	 */
	private static PDFAnnotationDataItem stamp() {
		PDFAnnotationDataItem stamp = new PDFAnnotationDataItem();
		stamp.setPdfDisplayAnnotation(true);
		return stamp;
	}

	/**
	 * Builds the signer on the calling thread but runs the blocking sign on a background thread,
	 * so the test can answer the dialogs meanwhile. get on the returned Future surfaces any
	 * failure of sign.
	 */
	private static Future<Void> sign(Properties settings, SignatureRecord... records) throws Exception {
		SecSigner signer = new SecSigner(null, settings, folder.toString());
		return inBackground(() -> {
			signer.sign(records, null, null, null, null, true);
			return null;
		});
	}

	/**
	 * Signs with the shared config and walks every page with the PIN via signThrough. The
	 * 60-second get fails the test instead of hanging if the pages never close.
	 */
	private static void signAll(SignatureRecord... records) throws Exception {
		Future<Void> done = sign(config, records);
		signThrough(SigningFixture.PIN);
		done.get(60, TimeUnit.SECONDS);
	}

	/** @return page (from 0) and rectangle of the widget of the last signature. */
	private static float[] widget(byte[] pdf) throws Exception {
		// Takes the last signature field and its first widget; in a PDF with a single signature
		// this is the only one.
		try (PDDocument document = Loader.loadPDF(pdf)) {
			var fields = document.getSignatureFields();
			PDAnnotationWidget widget = fields.get(fields.size() - 1).getWidgets().get(0);
			PDRectangle r = widget.getRectangle();
			// Finds the page by identity of the widget's COS dictionary among each page's
			// annotations; page stays -1 if no page lists it. For example, a widget on the second
			// page gives 1.
			int page = -1;
			for (int i = 0; i < document.getNumberOfPages(); i++)
				if (document.getPage(i).getAnnotations().stream().anyMatch(a -> a.getCOSObject() == widget.getCOSObject()))
					page = i;
			// Packs the result as {page, x, y, width, height} so a test can compare it with one
			// assertArrayEquals; an invisible signature has width 0.
			return new float[] { page, r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() };
		}
	}

	/**
	 * Adds a one-field AcroForm to page 0 of a document under construction. The text field's
	 * widget is put both in the page's annotation list and in the form's field list, so it can be
	 * reached from the page and by name.
	 */
	private static void textField(PDDocument document, String name, PDRectangle rect) throws java.io.IOException {
		PDAcroForm form = new PDAcroForm(document);
		document.getDocumentCatalog().setAcroForm(form);
		PDResources resources = new PDResources();
		// The /Helv default resource and the appearance string give the field a font for generated
		// appearances; font size 0 in a PDF default appearance means automatic size.
		resources.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
		form.setDefaultResources(resources);
		form.setDefaultAppearance("/Helv 0 Tf 0 g");
		PDTextField field = new PDTextField(form);
		field.setPartialName(name);
		field.getWidgets().get(0).setRectangle(rect);
		field.getWidgets().get(0).setPage(document.getPage(0));
		document.getPage(0).getAnnotations().add(field.getWidgets().get(0));
		form.getFields().add(field);
	}

	@Test
	void invisibleSignatureVerifiesOverTheByteRangeWithTheRecordsHashAndPadding() throws Exception {
		byte[] original = pdf(null, "Vertrag");
		SignatureRecord record = record(original, null);
		record.setHashAlgorithm("SHA-512");
		record.setPssPadding(true);
		Future<Void> done = sign(config, record);
		// Works the pages one at a time instead of using signThrough, so the signatures page text
		// can be checked on the way.
		waitFor("signUnits");
		click("next");
		SigningFixture.type("pin", SigningFixture.PIN);
		click("next");
		assertTrue(SigningFixture.text("signatures").contains(", 1 " + MessageResources.getText(10090057)), "the signatures page reads the PDF's signature");
		click("next");
		waitFor("receivers");
		click("next");
		done.get(60, TimeUnit.SECONDS);

		byte[] signed = record.getSignature();
		SignerInformation signer = keys.verifyPdf(signed, 1);
		// Arrays.copyOf with the original length takes the prefix of the signed bytes. A rewrite
		// that changes any earlier byte fails here, whereas an appended update passes.
		assertArrayEquals(original, Arrays.copyOf(signed, original.length), "an incremental update");
		// Index 3 of the widget array is the rectangle width.
		assertEquals(0, widget(signed)[3], "no visible rectangle");
		assertEquals(NISTObjectIdentifiers.id_sha512.getId(), signer.getDigestAlgOID());
		assertEquals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId(), signer.getEncryptionAlgOID());
	}

	/**
	 * The position array {1, 100, 200} means page 1 counted from one, at x 100 and y 200. widget
	 * counts from zero, so it expects page 0 with the given 220 by 70 size.
	 */
	@Test
	void stampAtAPositionHasItsRectangleAndShowsReasonAndLocation() throws Exception {
		PDFAnnotationDataItem stamp = stamp();
		stamp.setPdfSigPositionArray(new int[] { 1, 100, 200 });
		stamp.setPdfSigWidth(220);
		stamp.setPdfSigHeight(70);
		stamp.setPdfSigReason("Freigabe");
		stamp.setPdfSigLocation("Köln");
		stamp.setPdfSigShowDate(true);
		stamp.setPdfSigAnnotLabels(true);
		stamp.setPdfSigBackgroundColor(new float[] { 1, 1, 0.8f });
		SignatureRecord record = record(pdf(null, "Vertrag", "Anlage"), stamp);
		signAll(record);

		keys.verifyPdf(record.getSignature(), 1);
		assertArrayEquals(new float[] { 0, 100, 200, 220, 70 }, widget(record.getSignature()));
		try (PDDocument document = Loader.loadPDF(record.getSignature())) {
			StringBuilder text = new StringBuilder();
			// Collects every string operand from the widget's normal appearance stream, decoded as
			// ISO-8859-1. Each string is followed by a newline, so the checks below can match
			// whole lines such as the location.
			for (Object token : new PDFStreamParser(document.getSignatureFields().get(0).getWidgets().get(0).getNormalAppearanceStream()).parse())
				if (token instanceof COSString)
					text.append(new String(((COSString) token).getBytes(), StandardCharsets.ISO_8859_1)).append('\n');
			// Expects the reason after label text 10090101, then the location, then label text
			// 10090103 followed by a space. The reason must also reach the signature dictionary.
			assertTrue(text.toString().contains(MessageResources.getText(10090101) + " Freigabe\n"), text.toString());
			assertTrue(text.toString().contains("Köln\n"), text.toString());
			assertTrue(text.toString().contains(MessageResources.getText(10090103) + " "), text.toString());
			assertEquals("Freigabe", document.getLastSignatureDictionary().getReason());
		}
	}

	/**
	 * The first signed output becomes the input of a second record, so the second signature is
	 * added to a PDF that already holds one, and verifyPdf expects two.
	 */
	@Test
	void coSignedPdfHoldsTwoSignaturesThatBothVerify() throws Exception {
		SignatureRecord record = record(pdf(null, "Beschluss"), stamp());
		signAll(record);
		SignatureRecord again = record(record.getSignature(), stamp());
		signAll(again);

		keys.verifyPdf(again.getSignature(), 2);
	}

	/**
	 * Signs four records in one sequence: one at a form field, one at a bookmark, one at a keyword
	 * in text the fixture draws, and one at the same keyword in text drawn here at font size 1
	 * scaled to 12 by the text matrix.
	 */
	@Test
	void stampGoesIntoANamedFormFieldAtABookmarkAndAtAKeyword() throws Exception {
		PDFAnnotationDataItem inField = stamp();
		inField.setPdfSigPositionInFormField("Unterschrift");
		PDFAnnotationDataItem atBookmark = stamp();
		atBookmark.setPdfSigPositionInOutlineName("Anlage");
		PDFAnnotationDataItem atKeyword = stamp();
		atKeyword.setSigPosKeyword("unterschreiben");
		SignatureRecord[] records = { record(pdf(d -> textField(d, "Unterschrift", new PDRectangle(300, 100, 200, 50)), "Vertrag"), inField), record(pdf(d -> {
			PDDocumentOutline outline = new PDDocumentOutline();
			d.getDocumentCatalog().setDocumentOutline(outline);
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle("Anlage");
			item.setDestination(d.getPage(1));
			outline.addLast(item);
		}, "Vertrag", "Anlage", "Ende"), atBookmark), record(pdf(null, "Vertrag", "Bitte hier unterschreiben:"), atKeyword), record(pdf(d -> {
			// Builds this page itself so the keyword text sits at (72, 720) with a matrix scale of
			// 12. Its stamp must then equal that of record 2, whose text the fixture draws, within
			// 0.01.
			PDPage page = new PDPage(PDRectangle.A4);
			d.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(d, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 1);
				content.setTextMatrix(new Matrix(12, 0, 0, 12, 72, 720));
				content.showText("Bitte hier unterschreiben:");
				content.endText();
			}
		}, "Vertrag"), atKeyword) };
		signAll(records);

		// At a form field the stamp takes the field's own rectangle on page 0.
		assertArrayEquals(new float[] { 0, 300, 100, 200, 50 }, widget(records[0].getSignature()));
		// At a bookmark the stamp lands on the target page, index 1, at 20,20 with the default 180
		// by 60 size.
		assertArrayEquals(new float[] { 1, 20, 20, 180, 60 }, widget(records[1].getSignature()));
		// The expected x is the text start 72 plus the width of "Bitte hier " in Helvetica at 12.
		// The expected y is 720 minus the stamp height 60 minus a gap of 5, which puts the stamp's
		// top 5 below the baseline; page index 1 is the fixture's second page, which holds the
		// keyword.
		float x = 72 + PdfStamp.textWidth("Bitte hier ", "Helvetica", 0, 12);
		assertArrayEquals(new float[] { 1, x, 720 - 60 - 5, 180, 60 }, widget(records[2].getSignature()), 0.01f);
		assertArrayEquals(widget(records[2].getSignature()), widget(records[3].getSignature()), 0.01f, "text scaled by its text matrix (Tm)");
		for (SignatureRecord record : records)
			keys.verifyPdf(record.getSignature(), 1);
	}

	/**
	 * directSign and pdfAnnotationDialog bring up the annotation page with a page spinner and a
	 * preview. The stamp is placed there with synthetic mouse events sent on the event thread.
	 */
	@Test
	void stampDraggedOnTheAnnotationPageLandsOnTheChosenPageAndPlace() throws Exception {
		Properties settings = new Properties(config);
		settings.setProperty("directSign", "true");
		settings.setProperty("pdfAnnotationDialog", "true");
		SignatureRecord record = record(pdf(null, "Vertrag", "Anlage"), null);
		Future<Void> done = sign(settings, record);
		JSpinner page = (JSpinner) waitFor("page");
		Component preview = waitFor("preview");
		SwingUtilities.invokeAndWait(() -> {
			// Spinner value 2 counts from one; widget later reports it as index 1.
			page.setValue(2);
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 20, 250, 1, false, MouseEvent.BUTTON1));
			// The drag ends far outside the preview, at x 2000 and y -2000. The expected rectangle
			// shows the stamp clamped to the top-right corner of an A4 page of 595 by 842 points,
			// so its lower-left corner is 595-180, 842-60, within 1.
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 2000, -2000, 1, false, MouseEvent.BUTTON1));
			preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_RELEASED, 0, 0, 2000, -2000, 1, false, MouseEvent.BUTTON1));
		});
		click("next");
		signFromSignPage(SigningFixture.PIN);
		done.get(60, TimeUnit.SECONDS);

		keys.verifyPdf(record.getSignature(), 1);
		assertArrayEquals(new float[] { 1, 595 - 180, 842 - 60, 180, 60 }, widget(record.getSignature()), 1f);
	}

	/**
	 * The document here is a text file. No pages are expected, so sign is called directly on the
	 * test thread and assertThrows catches the exception with catalogue text 94000204. With
	 * streamInput set, the same record is refused with text 10010008 formatted with "PDF".
	 */
	@Test
	void documentThatIsNoPdfAndStreamInputAreRefusedWithTheCatalogueTexts() throws Exception {
		Path text = Files.writeString(folder.resolve("brief.txt"), "kein PDF");
		SignatureRecord record = new SignatureRecord();
		record.setDocumentFileName(text.toString());
		record.setSignatureFormatType(3);
		SecSignerException refused = assertThrows(SecSignerException.class, () -> new SecSigner(null, config, null).sign(new SignatureRecord[] { record }, null, null, null, null, true));
		assertEquals(MessageResources.getText(94000204), refused.getMessage());

		// Uses config as the defaults, so streamInput is added only for this signer.
		Properties streaming = new Properties(config);
		streaming.setProperty("streamInput", "true");
		refused = assertThrows(SecSignerException.class, () -> new SecSigner(null, streaming, null).sign(new SignatureRecord[] { record }, null, null, null, null, true));
		assertEquals(MessageResources.format(10010008, "PDF"), refused.getMessage());
	}

	/**
	 * Works on PdfDocument and FormField alone, without SecSigner. The value is set and saved
	 * incrementally into memory, and the reloaded field must hold the value and a normal
	 * appearance with a bounding box.
	 */
	@Test
	void formTextFieldGetsItsValueAndAnAppearanceInAnIncrementalSave() throws Exception {
		PdfDocument pdf = new PdfDocument(pdf(d -> textField(d, "Name", new PDRectangle(100, 500, 200, 20)), "Antrag"));
		((FormTextField) FormField.find(pdf, "Name")).setValue(pdf, "Erika Müller");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pdf.saveIncremental(out);

		try (PDDocument document = Loader.loadPDF(out.toByteArray())) {
			PDTextField field = (PDTextField) document.getDocumentCatalog().getAcroForm().getField("Name");
			assertEquals("Erika Müller", field.getValueAsString());
			assertNotNull(field.getWidgets().get(0).getNormalAppearanceStream().getBBox());
		}
	}

	@Test
	void soapSignWithAPdfRecordAndAnAnnotationReturnsTheSignedPdf() throws Exception {
		// The request carries the PDF in Base64 with format type 3 and a visible annotation at
		// page 1, x 50, y 60, with no size. The widget then shows page index 0 and the 180 by 60
		// size.
		byte[] signed = keys.soapSign("<t:Document>" + Base64.getEncoder().encodeToString(pdf(null, "Rechnung")) + "</t:Document><t:SignatureFormatType>3</t:SignatureFormatType>"
				+ "<t:PDFAnnotation><t:PdfDisplayAnnotation>true</t:PdfDisplayAnnotation><t:PdfSigPositionArray><t:int>1</t:int><t:int>50</t:int><t:int>60</t:int></t:PdfSigPositionArray></t:PDFAnnotation>");

		keys.verifyPdf(signed, 1);
		assertArrayEquals(new float[] { 0, 50, 60, 180, 60 }, widget(signed));
	}
}
