package welroren.secsignersigg;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Die Zeichenbreiten der Standardschriften Helvetica und Times (je normal, fett, kursiv, fett
 * kursiv) in WinAnsi-Reihenfolge (Codes 0 bis 256), als Bruchteil der Schriftgroesse; aus den
 * AFM-Metriken von PDFBox. Ein Zeichen ohne Glyphe hat die Breite 0.
 */
public class FontMetricsTable {
	protected static final float[] helveticaWidths = widths("Helvetica");
	protected static final float[] helveticaBoldWidths = widths("Helvetica-Bold");
	protected static final float[] helveticaItalicWidths = widths("Helvetica-Oblique");
	protected static final float[] helveticaBoldItalicWidths = widths("Helvetica-BoldOblique");
	protected static final float[] timesWidths = widths("Times-Roman");
	protected static final float[] timesBoldWidths = widths("Times-Bold");
	protected static final float[] timesItalicWidths = widths("Times-Italic");
	protected static final float[] timesBoldItalicWidths = widths("Times-BoldItalic");

	private static float[] widths(String fontName) {
		FontMetrics metrics = Standard14Fonts.getAFM(fontName);
		// Entry 256 is never filled and stays 0, which glyphWidth turns into its default width.
		float[] widths = new float[257];
		for (int code = 0; code < 256; code++)
			widths[code] = metrics.getCharacterWidth(WinAnsiEncoding.INSTANCE.getName(code)) / 1000f;
		return widths;
	}
}
