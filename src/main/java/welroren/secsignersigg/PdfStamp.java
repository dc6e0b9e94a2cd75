/*
 * Builds the appearance of a visible signature as a form XObject dictionary. Operators are
 * appended to one StringBuilder in painting order: clip, background colour, background image,
 * signer icon, signature image, text block, then the initial. Each drawn image registers itself in
 * an XObject resource dictionary, and fonts F1 and F2 go into a Font dictionary. The layout is
 * tracked in textX, textWidth and textBottom, and each image step narrows them before the text is
 * placed. The finished content becomes the stream of the form, whose BBox is 0 0 width height.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.MessageResources;

/**
 * Der sichtbare Stempel einer PDF-Signatur: ein Formular-XObject mit Hintergrund (Farbe oder Bild),
 * Unterzeichner-Symbol, Bild der Unterschrift, den Textzeilen (Unterzeichner, Beschreibung, Grund,
 * Ort, Kontakt, Datum; mit oder ohne Bezeichnungen) und dem Kuerzel, nach dem PDFAnnotationDataItem
 * des Eintrags. Zeichenbreiten und Zeilenhoehen kommen aus {@link FontUtil}.
 */
final class PdfStamp {
	/** Die Schriftgroesse ohne Angabe. */
	private static final float DEFAULT_FONT_SIZE = 8;

	private PdfStamp() {
	}

	/**
	 * @return das Erscheinungsbild des Stempels (Breite x Hoehe Punkt), komprimiert.
	 */
	static PdfDictionary build(PdfDocument pdf, PDFAnnotationDataItem stamp, String signer, Date date, float width, float height) throws ParseException, IOException {
		PdfWriterContext context = pdf.getContext();
		PdfDictionary fonts = new PdfDictionary(context);
		PdfDictionary textFont = FontUtil.createFontDictionary("F1", context);
		fonts.put("F1", textFont);
		PdfDictionary images = new PdfDictionary(context);
		float padding = stamp.getPdfSigPadding();
		// The outer q/Q pair saves the graphics state. "re W n" clips all later painting to the
		// stamp rectangle without drawing its outline.
		StringBuilder content = new StringBuilder("q\n0 0 ").append(number(width)).append(' ').append(number(height)).append(" re W n\n");
		float[] background = stamp.getPdfSigBackgroundColor();
		// A colour is filled only when the background is not transparent; color() reads exactly
		// the first three components as RGB.
		if (!stamp.isPdfTransparentBackground() && null != background)
			content.append(color(background)).append(" rg 0 0 ").append(number(width)).append(' ').append(number(height)).append(" re f\n");

		float textX = padding;
		float textWidth = width - 2 * padding;
		byte[] backgroundImage = stamp.getPdfSigBackgroundImage();
		boolean signatureAsBackground = stamp.isPdfSigUserSignatureImageAsBackgroundImage() && null != stamp.getPdfSigUserSignatureImage();
		if (signatureAsBackground)
			backgroundImage = stamp.getPdfSigUserSignatureImage();
		if (null != backgroundImage) {
			// ohne Text darueber steht das Bild in der linken Haelfte, der Text in der rechten
			boolean overlay = stamp.isPdfSigBackgroundImageTextOverlay();
			// With overlay, the image spans the full width and the text keeps its whole area.
			// Otherwise the image takes the left half and the text moves to the right half. For
			// example, width 180 and padding 5 give textX 95 and textWidth 80.
			drawImage(pdf, images, content, "Bg", backgroundImage, 0, 0, overlay ? width : width / 2, height);
			if (!overlay) {
				textX = width / 2 + padding;
				textWidth = width / 2 - 2 * padding;
			}
		}
		if (stamp.isPdfShowSignerIcon() && null != stamp.getPdfSignatureSignerIcon()) {
			// The icon is either as high as the stamp or half the inner height; height 60 and
			// padding 5 give 25. Its width is capped at a third of the text width, and the text
			// then shifts right by the drawn width plus padding.
			float size = stamp.isPdfShowSignerIconAsHighAsAnnotation() ? height : (height - 2 * padding) / 2;
			float iconWidth = drawImage(pdf, images, content, "Icon", stamp.getPdfSignatureSignerIcon(), textX, height - padding - size, textWidth / 3, size);
			textX += iconWidth + padding;
			textWidth -= iconWidth + padding;
		}
		float textBottom = padding;
		// textBottom is read only by the font scaling below; the text itself is always placed from
		// the top down.
		if (null != stamp.getPdfSigUserSignatureImage() && !signatureAsBackground) {
			// das Bild der Unterschrift im unteren Drittel, der Text darueber
			float imageHeight = (height - 2 * padding) / 3;
			drawImage(pdf, images, content, "Sig", stamp.getPdfSigUserSignatureImage(), textX, padding, textWidth, imageHeight);
			textBottom += imageHeight;
		}

		boolean labels = stamp.isPdfSigAnnotLabels();
		List<String> lines = new ArrayList<>();
		String addition = stamp.getProcurationSignerNameAddition();
		// A non-empty procuration addition is appended to the signer after one space.
		addLine(lines, labels, 10090100, null == addition || addition.isEmpty() ? signer : signer + " " + addition);
		// The description never gets a label; label 0 is never looked up because labels is passed
		// as false.
		addLine(lines, false, 0, stamp.getPdfSigDescription());
		addLine(lines, labels, 10090101, stamp.getPdfSigReason());
		addLine(lines, labels, 10090102, stamp.getPdfSigLocation());
		if (stamp.isPdfSigShowContactInfo())
			addLine(lines, labels, 10090104 + Math.max(0, Math.min(2, stamp.getPdfSigAnnotContactInfoTypeId())), stamp.getPdfSigContactInfo());
		if (stamp.isPdfSigShowDate())
			addLine(lines, labels, 10090103, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date));

		float size = stamp.getPdfSigFontSize() > 0 ? stamp.getPdfSigFontSize() : DEFAULT_FONT_SIZE;
		if (stamp.isPdfSigScaleAnnotElements()) {
			// die Schrift so gross, dass die breiteste Zeile und alle Zeilen hineinpassen
			float widest = 0;
			for (String line : lines)
				widest = Math.max(widest, textWidth(line, "Helvetica", 0, 1));
			// Widths are measured at size 1 and line height at 100, divided by 100, so both are
			// per unit of font size. The size is the smaller of the width fit and the height fit.
			// For example, textWidth 80 and a widest line of 40 allow size 2 by width.
			size = Math.min(textWidth / widest, (height - textBottom - padding) / (lines.size() * FontUtil.lineHeight(100, lines.get(0), true) / 100));
		}
		// At least one line is needed here, because the line height is taken from the first line.
		float lineHeight = FontUtil.lineHeight(size, lines.get(0), true);
		// Without a font colour, new float[3] is all zeros, so the text is black ("0.00 0.00
		// 0.00").
		String fontColor = color(null != stamp.getPdfSigFontColor() ? stamp.getPdfSigFontColor() : new float[3]);
		TextEncoder encoder = new TextEncoder(context, textFont);
		content.append("BT\n/F1 ").append(number(size)).append(" Tf\n").append(fontColor).append(" rg\n");
		// The first baseline sits one font size below the top padding; each later line moves down
		// by lineHeight with a relative Td.
		content.append(number(textX)).append(' ').append(number(height - padding - size)).append(" Td\n");
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0)
				content.append("0 ").append(number(-lineHeight)).append(" Td\n");
			content.append(encoder.encode(lines.get(i))).append(" Tj\n");
		}
		content.append("ET\n");

		String initial = stamp.getPdfSigUserInitial();
		if (null != initial && !initial.isEmpty()) {
			boolean handwriting = stamp.isPdfSigInitialHandwritingFontFace();
			PdfDictionary initialFont = FontUtil.createFontDictionary("F2", context);
			// The BaseFont set by createFontDictionary is replaced. The width below uses style 2
			// (italic) or 1 (bold) to match the chosen face.
			initialFont.put("BaseFont", new PdfName(handwriting ? "/Times-Italic" : "/Helvetica-Bold"));
			fonts.put("F2", initialFont);
			// Without its own size, the initial is twice the text size.
			float initialSize = stamp.getPdfSigInitialFontSize() > 0 ? stamp.getPdfSigInitialFontSize() : 2 * size;
			float initialWidth = textWidth(initial, handwriting ? "Times" : "Helvetica", handwriting ? 2 : 1, initialSize);
			content.append("BT\n/F2 ").append(number(initialSize)).append(" Tf\n").append(fontColor).append(" rg\n");
			// The initial is right-aligned in the lower right corner: x is width minus padding
			// minus its measured width.
			content.append(number(width - padding - initialWidth)).append(' ').append(number(padding)).append(" Td\n");
			content.append(new TextEncoder(context, initialFont).encode(initial)).append(" Tj\nET\n");
		}
		content.append("Q\n");

		PdfDictionary resources = new PdfDictionary(context);
		resources.put("Font", fonts);
		// The XObject resource is added only when at least one image was drawn.
		if (!images.keys().isEmpty())
			resources.put("XObject", images);
		PdfDictionary form = new PdfDictionary(context);
		form.put("Type", new PdfName("/XObject"));
		form.put("Subtype", new PdfName("/Form"));
		form.put("BBox", new PdfArray(new PdfRectangle(0, 0, width, height).toArray()));
		form.put("Resources", resources);
		form.setStreamData(content.toString().getBytes(StandardCharsets.ISO_8859_1), true);
		return form;
	}

	/**
	 * Null or empty texts are skipped, so missing fields leave no blank line. A label is the
	 * message text followed by one space.
	 */
	private static void addLine(List<String> lines, boolean labels, int label, String text) {
		if (null != text && !text.isEmpty())
			lines.add(labels ? MessageResources.getText(label) + " " + text : text);
	}

	/**
	 * Zeichnet ein Bild (PNG, JPEG, ...) mit seinem Seitenverhaeltnis in die Hoehe, hoechstens so
	 * breit wie angegeben.
	 *
	 * @return die gezeichnete Breite.
	 */
	private static float drawImage(PdfDocument pdf, PdfDictionary images, StringBuilder content, String name, byte[] image, float x, float y, float maxWidth, float height) throws IOException {
		PDImageXObject xobject = PDImageXObject.createFromByteArray(pdf.getDocument(), image, name);
		// The height is fixed first, then the width is capped, and the height is recomputed to
		// keep the aspect ratio. A 200x100 image with height 30 and maxWidth 40 gives w 40 and h
		// 20.
		float w = Math.min(maxWidth, height * xobject.getWidth() / xobject.getHeight());
		float h = w * xobject.getHeight() / xobject.getWidth();
		images.put(name, pdf.importObject(xobject.getCOSObject()));
		// cm scales the unit image square to w by h and moves it to (x, y); q/Q keeps that matrix
		// local to this image.
		content.append("q ").append(number(w)).append(" 0 0 ").append(number(h)).append(' ').append(number(x)).append(' ').append(number(y)).append(" cm /").append(name).append(" Do Q\n");
		return w;
	}

	/**
	 * @return die Breite des Texts in der Standardschrift (WinAnsi), in Punkt.
	 */
	static float textWidth(String text, String fontName, int style, float size) {
		float width = 0;
		for (char c : text.toCharArray()) {
			float glyph = FontUtil.glyphWidth(fontName, style, Math.min(c, 257));
			// Glyph widths are per unit of font size; a negative width counts as 0.5.
			width += (glyph < 0 ? 0.5f : glyph) * size;
		}
		return width;
	}

	private static String color(float[] rgb) {
		return number(rgb[0]) + " " + number(rgb[1]) + " " + number(rgb[2]);
	}

	static String number(float value) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. For
		// example, 180 becomes "180.00".
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
