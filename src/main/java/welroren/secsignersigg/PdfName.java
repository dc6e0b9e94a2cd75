/*
 * Holds a PDF name without its leading slash and returns it as text, as ISO-8859-1 bytes, or
 * decoded in a given charset. matchesKey strips the slash from the key in the same way before it
 * compares.
 */
package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Ein PDF-Name wie /Font.
 */
public class PdfName extends PdfValue implements PdfStringLike {
	private final String name;

	/**
	 * @param name der Name, mit oder ohne fuehrenden Schraegstrich
	 */
	public PdfName(String name) {
		// Only one leading slash is removed, so "/Font" and "Font" both store "Font", while "//X"
		// stores "/X".
		this.name = name.startsWith("/") ? name.substring(1) : name;
	}

	@Override
	public String asText() {
		return name;
	}

	@Override
	public String decodeText(Charset charset) {
		return new String(toBytes(), charset);
	}

	@Override
	public byte[] toBytes() {
		return name.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Override
	public boolean matchesKey(String key) {
		return name.equals(new PdfName(key).name);
	}
}
