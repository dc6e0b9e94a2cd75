package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Root of the ASN.1 object model. A primitive value keeps its contents octets and its universal
 * tag; composite values encode themselves by overriding getEncoded or writeTo. Lengths, equality
 * and the plain text form are all derived from the DER encoding and the pretty-printed form.
 */
public abstract class Asn1Value {
	/** The contents octets of a primitive value. */
	protected byte[] contents;
	/** The universal tag of a primitive value, or -1 when the subclass encodes itself. */
	protected int tagNo = -1;

	protected void setContents(byte[] contents) {
		this.contents = contents;
	}

	/**
	 * Returns the DER encoding. A subclass overrides this method or writeTo, or sets tagNo.
	 */
	public byte[] getEncoded() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return out.toByteArray();
	}

	/**
	 * Writes the DER encoding to the stream.
	 */
	public void writeTo(OutputStream out) throws IOException {
		// With no tag, this defers to getEncoded, whose default calls back here. A subclass that
		// neither sets tagNo nor overrides one of the two methods recurses until the stack
		// overflows.
		if (tagNo < 0) {
			out.write(getEncoded());
			return;
		}
		DerDecoder.writeHeader(out, tagNo, false, false, contents.length);
		out.write(contents);
	}

	/**
	 * Returns the length of the whole encoding (identifier, length and contents octets).
	 */
	public long getEncodedLength() {
		return encodedBytes().length;
	}

	/**
	 * Returns the length of the contents octets.
	 */
	public long getContentLength() {
		byte[] encoded = encodedBytes();
		int i = 1;
		// Low five bits 0x1F mean a multi-byte tag number. Its following octets are skipped while
		// bit 0x80 is set, so i lands on the first length octet.
		if ((encoded[0] & 0x1F) == 0x1F) {
			while ((encoded[i++] & 0x80) != 0) {
			}
		}
		// In long form the low seven bits count the extra length octets. For example, 30 82 01 00
		// followed by 256 bytes: i = 1, header = 1 + 1 + 2 = 4, result 260 - 4 = 256.
		int header = i + 1 + (((encoded[i] & 0x80) != 0) ? (encoded[i] & 0x7F) : 0);
		return encoded.length - header;
	}

	/**
	 * Returns the value pretty-printed. Nested lines are indented with the given indent; the first
	 * line only if indentFirst is set. The default prints the encoding in hex.
	 */
	public String print(String indent, boolean indentFirst) throws ParseException {
		return (indentFirst ? indent : "") + HexUtil.toHex(encodedBytes());
	}

	/**
	 * Tells whether this value is one of the ASN.1 string types.
	 */
	public boolean isString() {
		return false;
	}

	/**
	 * Returns the readable value: the text of a string, the dotted OID, the decimal integer, the
	 * date of a time.
	 */
	@Override
	public String toString() {
		try {
			return print("", false);
		} catch (ParseException e) {
			// A ParseException while printing is turned into text, so toString never throws it.
			return getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	/** Two values are equal when their DER encodings are. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Asn1Value))
			return false;
		try {
			// An encoding failure on either side counts as not equal, while hashCode throws
			// IllegalStateException for the same failure.
			return Arrays.equals(getEncoded(), ((Asn1Value) obj).getEncoded());
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encodedBytes());
	}

	private byte[] encodedBytes() {
		try {
			return getEncoded();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode " + getClass().getName() + ": " + e.getMessage());
		}
	}
}
