package welroren.secsignersigg;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;

/**
 * Der Schreibkontext eines Dokuments: neue Objekte entstehen in ihm und werden durch ihn in
 * PDFBox-Objekte uebersetzt.
 */
public class PdfWriterContext {
	private final PdfDocument document;

	PdfWriterContext(PdfDocument document) {
		this.document = document;
	}

	COSBase toCos(PdfValue value) throws IOException {
		// Conversion is left to the document this context was created for.
		return document.toCos(value);
	}
}
