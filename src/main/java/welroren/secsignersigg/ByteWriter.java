package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

import welroren.secsignerext.DerDecoder;

/**
 * Schreibt den DER-Kopf (Tag und Laenge) eines Werts, wie {@link DerDecoder#writeHeader}.
 */
final class ByteWriter extends DerDecoder {
	/**
	 * @return die Zahl der geschriebenen Bytes.
	 */
	static int writeLength(OutputStream out, int tag, boolean posClass, boolean constructed, long length) throws IOException {
		// Passes straight through to writeHeader and returns its byte count.
		return writeHeader(out, tag, posClass, constructed, length);
	}
}
