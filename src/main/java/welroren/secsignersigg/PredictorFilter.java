package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Macht die PNG-Praediktoren (None, Sub, Up, Average, Paeth) eines Datenstroms rueckgaengig: jede
 * Zeile beginnt mit dem Kennbyte ihres Praediktors; ein Bildpunkt ist ein Byte breit.
 */
class PredictorFilter {
	/** Die Bytes einer Zeile samt Kennbyte. */
	private final int rowLength;

	PredictorFilter(int columns) {
		rowLength = columns;
	}

	/**
	 * The whole stream is read first, and a trailing partial row is dropped. With rowLength 4 each
	 * row yields 3 bytes, so 10 input bytes give 2 rows and 6 output bytes.
	 */
	InputStream wrap(InputStream in) throws IOException {
		byte[] data = in.readAllBytes();
		int width = rowLength - 1;
		int rows = data.length / rowLength;
		byte[] out = new byte[rows * width];
		for (int row = 0; row < rows; row++) {
			int type = data[row * rowLength] & 0xFF;
			for (int i = 0; i < width; i++) {
				int raw = data[row * rowLength + 1 + i] & 0xFF;
				// Neighbours come from the decoded output, not the raw input; in the first row or
				// column they are 0.
				int left = i > 0 ? out[row * width + i - 1] & 0xFF : 0;
				int up = row > 0 ? out[(row - 1) * width + i] & 0xFF : 0;
				int upLeft = row > 0 && i > 0 ? out[(row - 1) * width + i - 1] & 0xFF : 0;
				int predicted;
				switch (type) {
				case 0:
					predicted = 0;
					break;
				case 1:
					predicted = left;
					break;
				case 2:
					predicted = up;
					break;
				case 3:
					// Integer division rounds down: left 5 and up 8 give 6.
					predicted = (left + up) / 2;
					break;
				case 4:
					int p = left + up - upLeft;
					int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upLeft);
					// Ties go to left first, then up.
					predicted = pa <= pb && pa <= pc ? left : pb <= pc ? up : upLeft;
					break;
				default:
					throw new IOException("Unknown PNG predictor " + type + ".");
				}
				// The byte cast wraps modulo 256: 0xF0 plus 0x20 gives 0x10.
				out[row * width + i] = (byte) (raw + predicted);
			}
		}
		return new ByteArrayInputStream(out);
	}
}
