package welroren.secsignersigg;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

/**
 * Ein PDF-Dokument, mit PDFBox gelesen. Seine Objekte erscheinen als {@link PdfValue}; neue und
 * geaenderte Objekte nimmt {@link #addObject} auf, und {@link #saveIncremental} haengt sie als
 * inkrementelle Aktualisierung an die unveraenderte Datei an.
 */
public class PdfDocument implements Closeable {
	private final PDDocument document;
	private final PdfWriterContext context = new PdfWriterContext(this);
	/** Die aufgenommenen Objekte nach ihrer Nummer. */
	private final Map<Integer, PdfDictionary> objects = new HashMap<>();
	/** Die gelesenen Verzeichnisse, damit jedes nur ein Modellobjekt hat. */
	private final Map<COSBase, PdfDictionary> read = new IdentityHashMap<>();
	/** Die ins PDFBox-Modell uebersetzten Verzeichnisse. */
	private final Map<PdfDictionary, COSDictionary> written = new IdentityHashMap<>();
	/**
	 * These are read objects marked by addObject; only these are handed to saveIncremental.
	 */
	private final Set<PdfDictionary> changed = Collections.newSetFromMap(new IdentityHashMap<>());
	private int nextNumber;

	/**
	 * @throws ParseException wenn die Daten kein lesbares PDF sind.
	 */
	public PdfDocument(byte[] data) throws ParseException, FormFieldException {
		try {
			document = Loader.loadPDF(data);
		} catch (IOException e) {
			throw new ParseException("Cannot read the PDF document: " + e.getMessage(), 0);
		}
		// New numbers follow the highest one in the cross-reference, e.g. highest 41 gives 42
		// first.
		nextNumber = (int) document.getDocument().getHighestXRefObjectNumber() + 1;
	}

	/**
	 * @return die Zahl der Signaturen im Dokument.
	 */
	public int getSignatureCount() {
		return document.getSignatureDictionaries().size();
	}

	/**
	 * @return das Formularverzeichnis (/AcroForm) des Dokuments, oder null.
	 */
	public PdfDictionary getAcroForm() {
		// The AcroForm entry is resolved if indirect; without one the result is null.
		return (PdfDictionary) toModel(document.getDocumentCatalog().getCOSObject().getDictionaryObject(COSName.ACRO_FORM));
	}

	/**
	 * @return das Verzeichnis der Seite (ab 0).
	 */
	PdfDictionary getPage(int index) {
		return (PdfDictionary) toModel(document.getPage(index).getCOSObject());
	}

	/**
	 * @return die Seite (ab 0), deren Anmerkungen das Verzeichnis enthalten, oder -1.
	 */
	int getPageOf(PdfDictionary annotation) throws IOException {
		// This compares against the read original by identity, so a dictionary created in the
		// model always gives -1.
		for (int i = 0; i < document.getNumberOfPages(); i++)
			for (PDAnnotation candidate : document.getPage(i).getAnnotations())
				if (candidate.getCOSObject() == annotation.source)
					return i;
		return -1;
	}

	public PdfWriterContext getContext() {
		return context;
	}

	PDDocument getDocument() {
		return document;
	}

	/**
	 * Nimmt ein neues Objekt auf oder merkt ein gelesenes als geaendert vor.
	 *
	 * @return die Nummer fuer einen {@link PdfIndirectRef}.
	 */
	public int addObject(PdfDictionary object) {
		if (null != object.source) {
			changed.add(object);
			// A read object keeps its own number; a direct one, without a key, gives -1.
			return null == object.source.getKey() ? -1 : (int) object.source.getKey().getNumber();
		}
		// Adding the same new object again returns its first number instead of taking a new one.
		for (Map.Entry<Integer, PdfDictionary> entry : objects.entrySet())
			if (entry.getValue() == object)
				return entry.getKey();
		objects.put(nextNumber, object);
		return nextNumber++;
	}

	/**
	 * @return ein Objekt von PDFBox als Wert des Modells (etwa ein mit PDFBox erzeugtes Bild).
	 */
	PdfValue importObject(COSBase base) {
		return toModel(base);
	}

	/**
	 * @return der Wert, ein Verweis aufgeloest.
	 */
	PdfValue resolve(PdfValue value) throws ParseException {
		if (!(value instanceof PdfIndirectRef))
			return value;
		PdfIndirectRef ref = (PdfIndirectRef) value;
		// A read reference resolves through its COSObject; a new one through objects; an unknown
		// number is an error.
		if (null != ref.target)
			return toModel(ref.target.getObject());
		if (!objects.containsKey(ref.number))
			throw new ParseException("No object " + ref.number + " 0 R.", 0);
		return objects.get(ref.number);
	}

	private PdfValue toModel(COSBase base) {
		if (null == base)
			return null;
		if (base instanceof COSObject) {
			// Only the object number is kept; the generation is dropped.
			PdfIndirectRef ref = new PdfIndirectRef((int) ((COSObject) base).getObjectNumber());
			ref.target = (COSObject) base;
			return ref;
		}
		if (base instanceof COSDictionary) {
			PdfDictionary dictionary = read.get(base);
			if (null == dictionary) {
				dictionary = new PdfDictionary(context);
				dictionary.source = (COSDictionary) base;
				// It is registered before its entries are converted, so a nested occurrence of the
				// same dictionary gets this object.
				read.put(base, dictionary);
				for (Map.Entry<COSName, COSBase> entry : ((COSDictionary) base).entrySet())
					dictionary.put(entry.getKey().getName(), toModel(entry.getValue()));
				// The puts above marked every key. Clearing them means an unchanged read
				// dictionary writes nothing.
				dictionary.changedKeys.clear();
			}
			return dictionary;
		}
		if (base instanceof COSArray) {
			// Arrays are not cached: each read gives a new array, and a change to it counts only
			// once it is put back into a dictionary.
			PdfArray array = new PdfArray();
			for (int i = 0; i < ((COSArray) base).size(); i++)
				array.values.add(toModel(((COSArray) base).get(i)));
			return array;
		}
		if (base instanceof COSName)
			return new PdfName(((COSName) base).getName());
		if (base instanceof COSString)
			return new PdfTextString(((COSString) base).getBytes());
		if (base instanceof COSNumber)
			return new PdfNumber(((COSNumber) base).floatValue());
		return new CosValue(base);
	}

	/**
	 * @return der Wert als PDFBox-Objekt; ein gelesenes Verzeichnis bekommt dabei seine
	 *         geaenderten Eintraege.
	 */
	COSBase toCos(PdfValue value) throws IOException {
		if (value instanceof PdfIndirectRef) {
			PdfIndirectRef ref = (PdfIndirectRef) value;
			// A reference to a new object becomes that object's COS dictionary itself.
			return null != ref.target ? ref.target : toCos(objects.get(ref.number));
		}
		if (value instanceof PdfDictionary) {
			PdfDictionary dictionary = (PdfDictionary) value;
			COSDictionary cos = written.get(dictionary);
			if (null != cos)
				return cos;
			// A read dictionary is changed in place in PDFBox's object. A new one becomes a stream
			// only if it has data.
			cos = null != dictionary.source ? dictionary.source : null != dictionary.streamData ? new COSStream() : new COSDictionary();
			written.put(dictionary, cos);
			// A read dictionary writes only its changed keys; its other entries stay as in the
			// file.
			for (String key : null != dictionary.source ? dictionary.changedKeys : dictionary.keys())
				cos.setItem(key, toCos(dictionary.getDirect(key)));
			if (null != dictionary.streamData) {
				if (!(cos instanceof COSStream))
					throw new IOException("Cannot make a stream of a dictionary read from the file.");
				try (OutputStream out = ((COSStream) cos).createRawOutputStream()) {
					out.write(dictionary.streamData);
				}
			}
			return cos;
		}
		if (value instanceof PdfArray) {
			COSArray array = new COSArray();
			for (PdfValue element : ((PdfArray) value).values)
				array.add(toCos(element));
			return array;
		}
		if (value instanceof PdfName)
			return COSName.getPDFName(((PdfName) value).asText());
		if (value instanceof PdfTextString)
			return new COSString(((PdfTextString) value).toBytes());
		if (value instanceof PdfNumber) {
			float number = ((PdfNumber) value).floatValue();
			// Whole numbers are written as integers (3.0 as 3); others as floats (2.5).
			return number == Math.rint(number) ? COSInteger.get((long) number) : new COSFloat(number);
		}
		// Everything else must be a CosValue, which is returned unchanged.
		return null == value ? null : ((CosValue) value).cos;
	}

	/**
	 * Haengt die aufgenommenen Objekte (und eine vorbereitete Signatur) als inkrementelle
	 * Aktualisierung an die unveraenderte Datei an.
	 */
	public void saveIncremental(OutputStream out) throws IOException {
		Set<COSDictionary> update = new LinkedHashSet<>();
		// Converting writes the changed keys into PDFBox's objects; new objects get there only as
		// values reached from them.
		for (PdfDictionary object : changed)
			update.add((COSDictionary) toCos(object));
		document.saveIncremental(out, update);
	}

	@Override
	public void close() throws IOException {
		document.close();
	}

	/**
	 * Ein Wert, den das Modell nicht eigens abbildet (Wahrheitswert, null); er bleibt wie gelesen.
	 */
	private static final class CosValue extends PdfValue {
		/**
		 * This is the value as PDFBox read it; toCos returns it unchanged.
		 */
		private final COSBase cos;

		CosValue(COSBase cos) {
			this.cos = cos;
		}
	}
}
