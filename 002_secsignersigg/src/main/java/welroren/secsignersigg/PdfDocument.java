package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Ein PDF-Dokument, mit PDFBox gelesen.
 */
public class PdfDocument {
	private final int signatureCount;

	/**
	 * @throws ParseException wenn die Daten kein lesbares PDF sind.
	 */
	public PdfDocument(byte[] data) throws ParseException, FormFieldException {
		try (PDDocument document = Loader.loadPDF(data)) {
			signatureCount = document.getSignatureDictionaries().size();
		} catch (IOException e) {
			throw new ParseException("Cannot read the PDF document: " + e.getMessage(), 0);
		}
	}

	/**
	 * @return die Zahl der Signaturen im Dokument.
	 */
	public int getSignatureCount() {
		return signatureCount;
	}
}
