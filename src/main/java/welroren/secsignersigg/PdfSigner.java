package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.MessageResources;

/**
 * Signiert PDF-Dokumente (Format 3): eine inkrementelle Aktualisierung fuegt ein Signaturfeld an,
 * dessen Wert eine abgesetzte CMS-Signatur (adbe.pkcs7.detached) ueber den Byte-Bereich ist, von der
 * Karte der Sitzung gemacht wie bei {@link CmsBuilder}. Vorhandene Signaturen bleiben gueltig.
 * Zeigt das PDFAnnotationDataItem des Eintrags die Signatur an, bekommt das Feld den Stempel von
 * {@link PdfStamp}; sonst ist die Signatur unsichtbar.
 */
final class PdfSigner {
	/** Breite und Hoehe eines Stempels ohne Angabe, in Punkt. */
	static final int DEFAULT_WIDTH = 180;
	static final int DEFAULT_HEIGHT = 60;
	/** Der Abstand eines Stempels vom Seitenrand oder vom Suchwort, in Punkt. */
	private static final float MARGIN = 20;

	private PdfSigner() {
	}

	/**
	 * Signiert das PDF des Eintrags und legt das signierte PDF in seine Signatur.
	 *
	 * @throws SecSignerException wenn das Dokument ein Datenstrom (10010008) oder kein PDF
	 *             (94000204) ist oder sich nicht signieren laesst.
	 */
	static void sign(SignatureRecord record, final Card card, final SignatureUnit unit, final X509Certificate cert, final List<byte[]> attributeCerts) throws CardException, SecSignerException {
		// A record holding only a stream is refused, since signing needs all bytes in memory.
		if (null == record.getDocument() && null != record.getDocumentStream())
			throw new SecSignerException(-1, MessageResources.format(10010008, "PDF"));
		byte[] document = record.getDocument();
		if (null == document || !StringEncoding.isPdf(document))
			throw new SecSignerException(-1, MessageResources.getText(94000204));
		final String algorithm = CmsBuilder.signatureAlgorithm(cert, record.getHashAlgorithm(), record.isPssPadding());
		// Only an explicit FALSE leaves the certificate out; null includes it.
		final boolean includeCert = !Boolean.FALSE.equals(record.getIncludeSignersCertificate());
		PDFAnnotationDataItem stamp = record.getPDFAnnotation();
		try (PdfDocument pdf = new PdfDocument(document); SignatureOptions options = new SignatureOptions()) {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			// The name is the value of the first CN in the subject.
			String signer = IETFUtils.valueToString(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)[0].getFirst().getValue());
			signature.setName(signer);
			Calendar now = Calendar.getInstance();
			// The same time goes into the dictionary and into the stamp text.
			signature.setSignDate(now);
			float[] place = null;
			if (null != stamp) {
				signature.setReason(stamp.getPdfSigReason());
				signature.setLocation(stamp.getPdfSigLocation());
				signature.setContactInfo(stamp.getPdfSigContactInfo());
				// This is the space reserved for Contents: at least PDFBox's default, or more if
				// the annotation estimate is larger.
				options.setPreferredSignatureSize(Math.max(SignatureOptions.DEFAULT_SIGNATURE_SIZE, stamp.getEstimatedAnnotSize()));
				if (stamp.isPdfDisplayAnnotation()) {
					place = place(pdf, stamp);
					// place[0] is the page, counting from 0.
					options.setPage((int) place[0]);
				}
			}
			// PDFBox passes the ByteRange content. Card and signer exceptions travel wrapped in
			// IOException, and the catch below unwraps them.
			pdf.getDocument().addSignature(signature, content -> {
				try {
					return CmsBuilder.sign(card, unit, cert, content.readAllBytes(), null, false, algorithm, includeCert, attributeCerts);
				} catch (CardException | SecSignerException e) {
					throw new IOException(e);
				}
			}, options);
			if (null != place) {
				PDAnnotationWidget widget = null;
				// The widget wanted is the first widget of the field whose V is this signature's
				// dictionary.
				for (PDSignatureField field : pdf.getDocument().getSignatureFields())
					if (field.getCOSObject().getDictionaryObject(COSName.V) == signature.getCOSObject())
						widget = field.getWidgets().get(0);
				// The place holds x, y, width and height in points, matching PDRectangle's
				// constructor.
				widget.setRectangle(new PDRectangle(place[1], place[2], place[3], place[4]));
				widget.setPrinted(true);
				PDAppearanceDictionary appearance = new PDAppearanceDictionary();
				appearance.getCOSObject().setItem(COSName.N, pdf.toCos(PdfStamp.build(pdf, stamp, signer, now.getTime(), place[3], place[4])));
				widget.setAppearance(appearance);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			pdf.saveIncremental(out);
			record.setSignature(out.toByteArray());
		} catch (IOException e) {
			// Exceptions wrapped in the lambda come out again as their own types.
			if (e.getCause() instanceof CardException)
				throw (CardException) e.getCause();
			if (e.getCause() instanceof SecSignerException)
				throw (SecSignerException) e.getCause();
			throw new SecSignerException(-1, "Cannot sign the PDF document: " + e.getMessage());
		} catch (ParseException | FormFieldException e) {
			throw new SecSignerException(-1, "Cannot sign the PDF document: " + e.getMessage());
		}
	}

	/**
	 * Bestimmt den Platz des Stempels. Es gilt das erste von: Formularfeld (sein Rechteck),
	 * Suchwort (daneben nach der Ausrichtung), Positionsfeld {Seite, x, y} (x und y ggf. in Prozent
	 * der Seite), Ecke der Seite (0 unten links, 1 unten rechts, 2 oben links, 3 oben rechts). Die
	 * Seite ist die des Positionsfelds, sonst die letzte; ein Lesezeichen waehlt seine Seite.
	 *
	 * @return Seite (ab 0), x, y, Breite und Hoehe des Stempels in Punkt.
	 */
	static float[] place(PdfDocument pdf, PDFAnnotationDataItem stamp) throws ParseException, FormFieldException, IOException {
		float width = stamp.getPdfSigWidth() > 0 ? stamp.getPdfSigWidth() : DEFAULT_WIDTH;
		float height = stamp.getPdfSigHeight() > 0 ? stamp.getPdfSigHeight() : DEFAULT_HEIGHT;
		PDDocument document = pdf.getDocument();
		String fieldName = stamp.getPdfSigPositionInFormField();
		if (null != fieldName) {
			FormField field = FormField.find(pdf, fieldName);
			if (null == field)
				throw new FormFieldException("The document has no form field " + fieldName + ".");
			PdfRectangle r = field.getRectangle(pdf);
			// A form field takes precedence; its page and rectangle replace the stamp's width and
			// height.
			return new float[] { field.getPageIndex(pdf), r.x, r.y, r.width, r.height };
		}
		String keyword = stamp.getSigPosKeyword();
		if (null != keyword) {
			float[] word = PdfTextFinder.find(pdf, keyword);
			if (null == word)
				throw new FormFieldException("The document does not hold the keyword " + keyword + ".");
			switch (stamp.getSigPosAlignment()) {
			case 1: // rechts neben dem Wort
				// The word holds page, x, y, width, height. Right of it means x + word width + 5
				// at the same y; e.g. x 100 and width 40 give 145.
				return new float[] { word[0], word[1] + word[3] + MARGIN / 4, word[2], width, height };
			case 2: // ueber dem Wort
				// Above it means y + word height, with no gap.
				return new float[] { word[0], word[1], word[2] + word[4], width, height };
			default: // unter dem Wort
				// Below it means y minus the stamp height minus 5 (MARGIN / 4).
				return new float[] { word[0], word[1], word[2] - height - MARGIN / 4, width, height };
			}
		}
		int[] array = stamp.getPdfSigPositionArray();
		// The position array counts pages from 1; without one, the last page is used.
		int page = null != array ? array[0] - 1 : document.getNumberOfPages() - 1;
		String outline = stamp.getPdfSigPositionInOutlineName();
		// A bookmark is looked at only without a position array, and replaces the last page.
		if (null != outline && null == array) {
			PDOutlineItem item = findOutline(document.getDocumentCatalog().getDocumentOutline(), outline);
			if (null == item)
				throw new FormFieldException("The document has no bookmark " + outline + ".");
			page = document.getPages().indexOf(item.findDestinationPage(document));
		}
		PDRectangle box = document.getPage(page).getMediaBox();
		float x, y;
		if (null != array) {
			boolean percent = stamp.isPdfSignaturePositionUsesPercent();
			// In percent of the page, e.g. 50 on an A4 width of 595 gives 297.5.
			x = percent ? box.getWidth() * array[1] / 100 : array[1];
			y = percent ? box.getHeight() * array[2] / 100 : array[2];
		} else {
			int corner = stamp.getPdfSignaturePositionOnPage();
			// Even corners are on the left and 0 and 1 at the bottom. Corner 3 on A4 with 180 x 60
			// gives x 395, y 762.
			x = corner % 2 == 0 ? MARGIN : box.getWidth() - width - MARGIN;
			y = corner < 2 ? MARGIN : box.getHeight() - height - MARGIN;
		}
		// The offset by the media box corner is needed for boxes that do not start at 0.
		return new float[] { page, box.getLowerLeftX() + x, box.getLowerLeftY() + y, width, height };
	}

	/**
	 * @return die CMS-Signatur der letzten Signatur des PDF, ohne die Fuellbytes.
	 */
	static byte[] getLastSignature(byte[] pdf) throws IOException {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			// Only the first DER object is read, so the zero padding after it is dropped.
			return new ASN1InputStream(document.getLastSignatureDictionary().getContents()).readObject().getEncoded();
		}
	}

	private static PDOutlineItem findOutline(PDOutlineNode node, String title) {
		if (null == node)
			return null;
		for (PDOutlineItem item : node.children()) {
			// The search is depth first: a child's subtree comes before the next sibling, and the
			// first exact title match wins.
			PDOutlineItem found = title.equals(item.getTitle()) ? item : findOutline(item, title);
			if (null != found)
				return found;
		}
		return null;
	}
}
