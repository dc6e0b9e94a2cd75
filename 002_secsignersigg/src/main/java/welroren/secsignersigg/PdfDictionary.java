package welroren.secsignersigg;

import java.nio.charset.Charset;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

/**
 * Ein PDF-Dictionary (PDFBox), dessen Namen und Zeichenketten sich in einem Zeichensatz lesen
 * lassen.
 */
public class PdfDictionary {
	private final COSDictionary dictionary;

	public PdfDictionary(COSDictionary dictionary) {
		this.dictionary = dictionary;
	}

	public boolean containsKey(String key) {
		return dictionary.containsKey(COSName.getPDFName(key));
	}

	/**
	 * @param charset der Zeichensatz der Bytes einer Zeichenkette
	 * @return der Wert als Text: ein Name, eine Zeichenkette in charset, sonst seine PDF-Form.
	 */
	public String getString(String key, String charset) {
		COSBase value = dictionary.getDictionaryObject(COSName.getPDFName(key));
		if (value instanceof COSName)
			return ((COSName) value).getName();
		if (value instanceof COSString)
			return new String(((COSString) value).getBytes(), Charset.forName(charset));
		return null == value ? null : value.toString();
	}
}
