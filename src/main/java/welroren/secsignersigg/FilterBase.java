package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Dekodiert die Daten eines Datenstroms durch seine Filter: FlateDecode, danach ggf. den
 * PNG-Praediktor ({@link PredictorNumberDecoder}).
 */
public class FilterBase {
	/**
	 * @return die dekodierten Daten.
	 * @throws IOException bei einem unbekannten oder hier nicht unterstuetzten Filter.
	 */
	static byte[] decode(StreamHeader header, byte[] data) throws IOException {
		InputStream in = new ByteArrayInputStream(data);
		// Filters run in array order. An empty list returns the data unchanged.
		for (String filter : header.filters) {
			if (!FilterNames.isStandard(filter))
				throw new IOException("Unknown filter " + filter + ".");
			// Every other standard filter is rejected, even though its name is known.
			if (!filter.equals("FlateDecode") && !filter.equals("Fl"))
				throw new IOException("The filter " + filter + " is not supported.");
			in = new InflaterInputStream(in);
			if (null != header.predictorParams)
				in = new PredictorNumberDecoder().decode(filter, in, data.length, header, null, 0);
		}
		// Reading drains the whole decoder chain.
		return in.readAllBytes();
	}
}
