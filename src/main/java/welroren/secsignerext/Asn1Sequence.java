package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * An ASN.1 SEQUENCE or SET. The elements are decoded when the object is built and encoded
 * again through their own writeTo, in their stored order.
 */
public class Asn1Sequence extends Asn1Value {
	/**
	 * Elements are kept in input order; re-encoding writes them in that same order.
	 */
	private final Vector<Asn1Value> elements = new Vector<Asn1Value>();
	private final boolean isSequence;

	/**
	 * @param isSequence true for a SEQUENCE, false for a SET
	 */
	public Asn1Sequence(boolean isSequence) {
		this.isSequence = isSequence;
	}

	/**
	 * Decodes the elements from the contents octets.
	 */
	public Asn1Sequence(byte[] contents, boolean isSequence) throws ParseException {
		this(isSequence);
		ByteArrayInputStream in = new ByteArrayInputStream(contents);
		try {
			// Decodes until every contents octet is consumed; an element that reads past the end
			// fails through the IOException below.
			while (in.available() > 0) {
				Asn1Value element = DerDecoder.decode(in);
				// end-of-contents octets inside definite-length contents are skipped
				if (null != element)
					elements.add(element);
			}
		} catch (IOException e) {
			throw new ParseException("Cannot read sequence element: " + e.getMessage(), 0);
		}
	}

	/**
	 * Reads length contents octets from the stream and decodes them.
	 */
	public Asn1Sequence(InputStream is, long length, boolean isSequence) throws ParseException, IOException {
		this(readContents(is, length), isSequence);
	}

	static byte[] readContents(InputStream is, long length) throws ParseException, IOException {
		byte[] contents = is.readNBytes((int) length);
		// readNBytes returns fewer bytes only at end of stream, which is turned into a
		// ParseException.
		if (contents.length < length)
			throw new ParseException("EOF when trying to read value", 0);
		return contents;
	}

	/**
	 * Returns the element at the index, or null past the last element.
	 */
	public Asn1Value get(int index) {
		// Only indexes past the end give null; a negative index still throws.
		return index < elements.size() ? elements.get(index) : null;
	}

	public int size() {
		return elements.size();
	}

	public void add(Asn1Value value) {
		elements.add(value);
	}

	public void set(Asn1Value value, int index) {
		// Replaces an existing element; an index at or past size throws.
		elements.set(index, value);
	}

	@Override
	public byte[] getEncoded() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			writeTo(out);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode sequence: " + e.getMessage());
		}
		return out.toByteArray();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// The body is buffered first because the header needs its length before the body is
		// written.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Asn1Value element : elements)
			element.writeTo(body);
		// Tag 16 is SEQUENCE and 17 is SET, both constructed. SET elements are also written in
		// stored order, so a parsed SET encodes back byte for byte.
		DerDecoder.writeHeader(out, isSequence ? 16 : 17, false, true, body.size());
		body.writeTo(out);
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		StringBuffer sb = new StringBuffer();
		if (indentFirst)
			sb.append(indent);
		sb.append(isSequence ? "SEQUENCE {\n" : "SET {\n");
		for (Asn1Value element : elements)
			sb.append(element.print(indent + "    ", true) + '\n');
		sb.append(indent + "}");
		return sb.toString();
	}
}
