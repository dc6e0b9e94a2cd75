package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSStream;

/**
 * Ein PDF-Verzeichnis (Dictionary), mit Daten auch ein Datenstrom. Die Schluessel stehen ohne
 * Schraegstrich. Ein aus der Datei gelesenes Verzeichnis merkt sich sein Original und die
 * geaenderten Schluessel; beim Speichern werden nur diese geschrieben.
 */
public class PdfDictionary extends PdfValue {
	final PdfWriterContext context;
	/**
	 * Insertion order is kept, so keys() and newly written dictionaries follow the order of put.
	 */
	private final Map<String, PdfValue> entries = new LinkedHashMap<>();
	/** Das Original in der Datei, oder null fuer ein neues Verzeichnis. */
	COSDictionary source;
	/** Die mit put geaenderten Schluessel eines gelesenen Verzeichnisses. */
	final Set<String> changedKeys = new HashSet<>();
	/** Die Daten des Datenstroms (wie gespeichert, also ggf. komprimiert), oder null. */
	byte[] streamData;

	public PdfDictionary(PdfWriterContext context) {
		this.context = context;
	}

	/**
	 * @return der Wert zum Schluessel, ein Verweis durch das Dokument aufgeloest; oder null.
	 */
	public PdfValue get(PdfDocument document, String key) throws ParseException {
		// A missing key gives null, which resolve passes through unchanged.
		return document.resolve(entries.get(key));
	}

	/**
	 * @return der Wert zum Schluessel wie er dasteht (auch ein Verweis), oder null.
	 */
	public PdfValue getDirect(String key) {
		return entries.get(key);
	}

	public void put(String key, PdfValue value) {
		entries.put(key, value);
		// Every put marks the key, even with an equal value. toModel clears the marks after
		// reading, so only later puts count.
		changedKeys.add(key);
	}

	public boolean containsKey(String key) {
		return entries.containsKey(key);
	}

	public List<String> keys() {
		return new ArrayList<>(entries.keySet());
	}

	/**
	 * @return ein neues Verzeichnis mit denselben Eintraegen.
	 */
	public PdfDictionary copy() {
		PdfDictionary copy = new PdfDictionary(context);
		// The copy shares the values, has no source and no marked keys, so on writing it is a new
		// dictionary with all keys.
		copy.entries.putAll(entries);
		return copy;
	}

	/**
	 * Macht das Verzeichnis zum Datenstrom mit diesen Daten.
	 *
	 * @param compress ob die Daten mit Flate komprimiert werden (/Filter /FlateDecode)
	 */
	public void setStreamData(byte[] data, boolean compress) throws ParseException {
		// Length is the stored length, that is, after compression. Filter is set only when
		// compressing.
		streamData = compress ? ZlibCompressor.compress(data) : data;
		if (compress)
			put("Filter", new PdfName("FlateDecode"));
		put("Length", new PdfNumber(streamData.length));
	}

	/**
	 * @return die Zeichenkette oder der Name zum Schluessel, mit dem Zeichensatz gelesen; oder null.
	 */
	public String getString(String key, String charsetName) {
		PdfValue value = entries.get(key);
		// Numbers, dictionaries and other values give null. An unknown charset name throws.
		return value instanceof PdfStringLike ? new String(((PdfStringLike) value).toBytes(), Charset.forName(charsetName)) : null;
	}

	/**
	 * @return die Daten eines gelesenen Datenstroms, wie sie in der Datei stehen (ungefiltert).
	 */
	byte[] getRawStreamData() throws IOException {
		// Only dictionaries read from the file can be streams here; new ones have no source.
		if (!(source instanceof COSStream))
			throw new IOException("Not a stream.");
		try (InputStream in = ((COSStream) source).createRawInputStream()) {
			return in.readAllBytes();
		}
	}
}
