package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.text.ParseException;

/**
 * Ein PDF-Rechteck [llx lly urx ury]: x und y sind die linke untere Ecke.
 */
public class PdfRectangle extends Rectangle2D.Float {
	private static final long serialVersionUID = 1L;

	public PdfRectangle(float x, float y, float width, float height) {
		super(x, y, width, height);
	}

	/**
	 * @throws ParseException wenn das Feld nicht vier Zahlen enthaelt.
	 */
	public static PdfRectangle fromArray(PdfArray array) throws ParseException {
		float[] v = new float[4];
		for (int i = 0; i < 4; i++) {
			// Any size other than four fails, even with numbers in it; the error offset is the
			// index reached.
			if (array.size() != 4 || !(array.get(i) instanceof PdfNumber))
				throw new ParseException("A rectangle needs four numbers.", i);
			v[i] = ((PdfNumber) array.get(i)).floatValue();
		}
		// Corners may come in either order. Example: [100 200 50 80] gives x 50, y 80, width 50,
		// height 120.
		return new PdfRectangle(Math.min(v[0], v[2]), Math.min(v[1], v[3]), Math.abs(v[2] - v[0]), Math.abs(v[3] - v[1]));
	}

	public float[] toArray() {
		// This gives back llx lly urx ury in normalized order.
		return new float[] { x, y, x + width, y + height };
	}
}
