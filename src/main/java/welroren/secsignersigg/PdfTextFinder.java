/*
 * Searches the pages in order for the first text operand that contains the word. For each page,
 * the Contents stream, or array of streams, is decoded and concatenated. scan then tokenizes the
 * operators, tracks the text position, leading and matrix scale, and looks up the current font in
 * the Resources of the page or its nearest ancestor. The first match returns the page index, x and
 * baseline y, the word width and the scaled font size. Matching compares raw operand bytes read as
 * ISO-8859-1, so a word split across operands is not found.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Findet ein Wort im Text der Seiten: dekodiert die Inhaltsdatenstroeme mit den Filtern des
 * Projekts ({@link FilterBase}) und verfolgt Textposition und Schrift (Tf, in {@link FontSpec}) bis
 * zum Wort. Text in einfachen Schriften (WinAnsi) wird gefunden, wenn das Wort in einem
 * Textoperanden steht.
 */
final class PdfTextFinder {
	private PdfTextFinder() {
	}

	/**
	 * @return Seite (ab 0), x und y (Grundlinie) des Worts, seine Breite und die Schriftgroesse; oder
	 *         null, wenn keine Seite das Wort enthaelt.
	 * @throws FontParseException wenn eine Schrift der Seite nicht lesbar ist.
	 */
	static float[] find(PdfDocument pdf, String word) throws ParseException, IOException {
		for (int page = 0; page < pdf.getDocument().getNumberOfPages(); page++) {
			PdfDictionary dictionary = pdf.getPage(page);
			PdfValue contents = dictionary.get(pdf, "Contents");
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			if (contents instanceof PdfArray)
				for (int i = 0; i < ((PdfArray) contents).size(); i++)
					content.write(decode(pdf, (PdfDictionary) pdf.resolve(((PdfArray) contents).get(i))));
			else if (contents instanceof PdfDictionary)
				content.write(decode(pdf, (PdfDictionary) contents));
			float[] found = scan(pdf, dictionary, content.toByteArray(), word);
			if (null != found) {
				// scan leaves slot 0 as 0; the page index is filled in here.
				found[0] = page;
				return found;
			}
		}
		return null;
	}

	private static byte[] decode(PdfDocument pdf, PdfDictionary stream) throws ParseException, IOException {
		List<String> filters = new ArrayList<>();
		PdfValue filter = stream.get(pdf, "Filter");
		if (filter instanceof PdfName)
			filters.add(((PdfName) filter).asText());
		else if (filter instanceof PdfArray)
			for (int i = 0; i < ((PdfArray) filter).size(); i++)
				filters.add(((PdfName) ((PdfArray) filter).get(i)).asText());
		StreamHeader header = new StreamHeader(filters);
		PdfValue parameters = stream.get(pdf, "DecodeParms");
		// Only predictors 10 and above set predictor parameters. The single byte is Columns ×
		// Colors × BitsPerComponent rounded up to whole bytes; for example, 5 columns, 1 colour
		// and 8 bits give 5.
		if (parameters instanceof PdfDictionary && number(pdf, (PdfDictionary) parameters, "Predictor", 1) >= 10) {
			PdfDictionary p = (PdfDictionary) parameters;
			int bits = number(pdf, p, "Columns", 1) * number(pdf, p, "Colors", 1) * number(pdf, p, "BitsPerComponent", 8);
			header.predictorParams = new byte[] { (byte) ((bits + 7) / 8) };
		}
		return FilterBase.decode(header, stream.getRawStreamData());
	}

	private static int number(PdfDocument pdf, PdfDictionary dictionary, String key, int defaultValue) throws ParseException {
		PdfValue value = dictionary.get(pdf, key);
		// Anything that is not a number falls back to the default, and reals are truncated toward
		// zero.
		return value instanceof PdfNumber ? (int) ((PdfNumber) value).floatValue() : defaultValue;
	}

	/**
	 * Geht die Operatoren des Inhalts durch (BT, Tf, Td, TD, Tm, T*, TL, Tj, TJ, ', ").
	 */
	private static float[] scan(PdfDocument pdf, PdfDictionary page, byte[] content, String word) throws ParseException {
		PdfValue resources = page.get(pdf, "Resources");
		// Resources may be inherited: the walk up the Parent chain stops at the nearest dictionary
		// that has them.
		for (PdfValue parent = page.get(pdf, "Parent"); null == resources && parent instanceof PdfDictionary; parent = ((PdfDictionary) parent).get(pdf, "Parent"))
			resources = ((PdfDictionary) parent).get(pdf, "Resources");
		PdfValue fonts = resources instanceof PdfDictionary ? ((PdfDictionary) resources).get(pdf, "Font") : null;
		List<Object> operands = new ArrayList<>();
		FontSpec font = null;
		// scale: die Groesse der Textmatrix (Tm), mit der Verschiebungen und Breiten auf die Seite kommen
		float lineX = 0, lineY = 0, x = 0, leading = 0, scale = 1;
		int i = 0;
		while (i < content.length) {
			char c = (char) (content[i] & 0xFF);
			int start = i;
			// Array brackets are skipped, so TJ elements arrive as a flat operand list.
			if (Character.isWhitespace(c) || c == '[' || c == ']' || c == '{' || c == '}') {
				i++;
			} else if (c == '%') {
				while (i < content.length && content[i] != '\n' && content[i] != '\r')
					i++;
			} else if (c == '<' && i + 1 < content.length && content[i + 1] == '<' || c == '>') {
				i += c == '<' ? 2 : 1;
			} else if (c == '<') {
				StringBuilder hex = new StringBuilder();
				while (++i < content.length && content[i] != '>')
					if (Character.digit(content[i], 16) >= 0)
						hex.append((char) content[i]);
				i++;
				// An odd digit count gets a trailing 0, so <414> reads as bytes 41 and 40.
				if (hex.length() % 2 == 1)
					hex.append('0');
				byte[] bytes = new byte[hex.length() / 2];
				for (int k = 0; k < bytes.length; k++)
					bytes[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
				operands.add(bytes);
			} else if (c == '(') {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int depth = 1;
				while (++i < content.length) {
					int b = content[i] & 0xFF;
					if (b == '\\' && i + 1 < content.length) {
						b = content[++i] & 0xFF;
						// Up to three octal digits form one byte, so \101 gives 'A'. Any other
						// escaped character, including \( and \), is taken literally and does not
						// change the nesting depth.
						if (b >= '0' && b <= '7') {
							int octal = b - '0';
							for (int k = 0; k < 2 && i + 1 < content.length && content[i + 1] >= '0' && content[i + 1] <= '7'; k++)
								octal = octal * 8 + content[++i] - '0';
							b = octal;
						} else
							b = b == 'n' ? '\n' : b == 'r' ? '\r' : b == 't' ? '\t' : b == 'b' ? '\b' : b == 'f' ? '\f' : b;
					} else if (b == '(')
						depth++;
					else if (b == ')' && --depth == 0)
						break;
					bytes.write(b);
				}
				i++;
				operands.add(bytes.toByteArray());
			} else {
				while (++i < content.length && !Character.isWhitespace(content[i]) && "()<>[]{}/%".indexOf(content[i]) < 0)
					;
				String token = new String(content, start, i - start, StandardCharsets.ISO_8859_1);
				// A token starting with a slash is kept as a name with its slash, and one starting
				// with a sign, dot or digit becomes a Float.
				if (c == '/')
					operands.add(token);
				else if (c == '-' || c == '+' || c == '.' || Character.isDigit(c))
					operands.add(Float.valueOf(token));
				else {
					// Any other token is an operator. It consumes the collected operands, and the
					// list is cleared afterwards, even for operators that are ignored.
					switch (token) {
					case "BT":
						// BT resets the position and scale, but the font and leading carry over to
						// later text objects.
						lineX = lineY = x = 0;
						scale = 1;
						break;
					case "Tf":
						// Tf expects the font name first and the size second.
						font = font(pdf, fonts, (String) operands.get(0), (Float) operands.get(1), start);
						break;
					case "TD":
						// TD also sets the leading to minus ty, so "0 -12 TD" sets the leading to
						// 12, and then it falls through to Td.
						leading = -(Float) operands.get(1);
						// weiter wie Td
					case "Td":
						// Td is relative to the start of the line, not to the current x, and its
						// offsets are multiplied by scale.
						lineX += (Float) operands.get(0) * scale;
						lineY += (Float) operands.get(1) * scale;
						x = lineX;
						break;
					case "Tm":
						lineX = x = (Float) operands.get(4);
						lineY = (Float) operands.get(5);
						// Only the first matrix entry is used as scale; entries b, c and d are
						// ignored.
						scale = (Float) operands.get(0);
						break;
					case "TL":
						leading = (Float) operands.get(0);
						break;
					case "T*":
					case "'":
					case "\"":
						// T*, ' and " move down by one leading. ' and " then fall through to show
						// their string operand; the two numbers of " are Floats and are skipped,
						// since the token is not TJ.
						lineY -= leading * scale;
						x = lineX;
						if (token.equals("T*"))
							break;
						// weiter wie Tj
					case "Tj":
					case "TJ":
						if (null == font)
							throw new FontParseException("Text is shown before a font is set.", start);
						for (Object operand : operands) {
							if (operand instanceof Float) {
								if (token.equals("TJ"))
									x -= (Float) operand / 1000 * font.getSize() * scale;
								continue;
							}
							if (!(operand instanceof byte[]))
								continue;
							String text = new String((byte[]) operand, StandardCharsets.ISO_8859_1);
							int at = text.indexOf(word);
							if (at >= 0)
								return new float[] { 0, x + width(font, text.substring(0, at)) * scale, lineY, width(font, word) * scale, font.getSize() * scale };
							x += width(font, text) * scale;
						}
						break;
					default:
						break;
					}
					operands.clear();
				}
			}
		}
		return null;
	}

	/**
	 * @return die Schrift zum Namen aus den Ressourcen der Seite.
	 * @throws FontParseException wenn die Seite keine solche Schrift hat.
	 */
	private static FontSpec font(PdfDocument pdf, PdfValue fonts, String name, float size, int offset) throws ParseException {
		// The font name is stored with its slash and looked up without it.
		PdfValue dictionary = fonts instanceof PdfDictionary ? ((PdfDictionary) fonts).get(pdf, name.substring(1)) : null;
		if (!(dictionary instanceof PdfDictionary))
			throw new FontParseException("The page has no font " + name + ".", offset);
		PdfValue baseFont = ((PdfDictionary) dictionary).get(pdf, "BaseFont");
		FontSpec font = new FontSpec();
		font.setName(name);
		font.setFontName(baseFont instanceof PdfName ? ((PdfName) baseFont).asText() : "");
		font.setSize(size);
		font.setFontObject(new FontObject((PdfDictionary) dictionary));
		return font;
	}

	private static float width(FontSpec font, String text) {
		String name = font.getFontName();
		// The style adds 1 for Bold and 2 for Italic or Oblique, taken from the BaseFont name; an
		// empty name gives 0.
		int style = (name.contains("Bold") ? 1 : 0) + (name.contains("Italic") || name.contains("Oblique") ? 2 : 0);
		return PdfStamp.textWidth(text, name, style, font.getSize());
	}
}
