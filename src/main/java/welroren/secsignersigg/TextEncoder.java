package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontFactory;
import org.apache.pdfbox.util.Hex;

/**
 * Kodiert Text fuer eine Schrift (ihr Encoding) als Operand eines Tj-Operators.
 */
public class TextEncoder {
	private final PdfWriterContext context;
	private final PdfDictionary font;

	public TextEncoder(PdfWriterContext context, PdfDictionary font) {
		this.context = context;
		this.font = font;
	}

	/**
	 * @return der Text in der Kodierung der Schrift als Hex-Zeichenkette, z.B. &lt;414243&gt;.
	 * @throws ParseException wenn die Schrift ein Zeichen nicht kennt oder nicht lesbar ist.
	 */
	public String encode(String text) throws ParseException {
		try {
			// The font is rebuilt from its dictionary on each call.
			PDFont pdFont = PDFontFactory.createFont((COSDictionary) context.toCos(font));
			return "<" + Hex.getString(pdFont.encode(text)) + ">";
		} catch (IOException | IllegalArgumentException e) {
			throw new ParseException("Cannot encode the text for the font: " + e.getMessage(), 0);
		}
	}
}
