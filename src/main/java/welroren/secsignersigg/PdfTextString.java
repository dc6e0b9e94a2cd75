package welroren.secsignersigg;

import java.nio.charset.Charset;

import org.apache.pdfbox.cos.COSString;

/**
 * Eine PDF-Zeichenkette; als Text in PDFDocEncoding, oder in UTF-16BE mit BOM, wenn er sich so
 * nicht schreiben laesst.
 */
public class PdfTextString extends PdfValue implements PdfStringLike {
	private final byte[] bytes;

	public PdfTextString(String text) {
		// COSString picks PDFDocEncoding, or UTF-16BE with a BOM when the text does not fit.
		bytes = new COSString(text).getBytes();
	}

	PdfTextString(byte[] bytes) {
		// The array is kept as given, without a copy.
		this.bytes = bytes;
	}

	@Override
	public String asText() {
		return new COSString(bytes).getString();
	}

	@Override
	public String decodeText(Charset charset) {
		return new String(bytes, charset);
	}

	@Override
	public byte[] toBytes() {
		// A copy is returned, so callers cannot change the stored bytes.
		return bytes.clone();
	}

	@Override
	public boolean matchesKey(String key) {
		return asText().equals(key);
	}
}
