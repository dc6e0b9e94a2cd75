/*
 * An ordered PDF array of values. The public constructors wrap int or float arrays as PdfNumber
 * elements, and the package-private empty one lets the document reader fill values directly.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein PDF-Feld (Array) von Werten.
 */
public class PdfArray extends PdfValue {
	final List<PdfValue> values = new ArrayList<>();

	PdfArray() {
	}

	public PdfArray(int[] numbers) {
		for (int number : numbers)
			values.add(new PdfNumber(number));
	}

	public PdfArray(float[] numbers) {
		for (float number : numbers)
			values.add(new PdfNumber(number));
	}

	public int size() {
		return values.size();
	}

	public PdfValue get(int index) {
		return values.get(index);
	}
}
