package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * A context-specific, application or private tagged value. The contents octets are kept as read;
 * they are decoded on request, as an EXPLICIT tag (one inner value) or an IMPLICIT tag (the
 * contents read as the given universal type).
 */
public class Asn1TaggedObject extends Asn1Value {
	private final int tagNumber;
	/** identifier bit 0x40 */
	private final boolean bit40;
	/** identifier bit 0x80 */
	private final boolean bit80;
	private final boolean constructed;

	public Asn1TaggedObject(int tagNumber, boolean bit40, boolean bit80, boolean constructed, byte[] contents) {
		this.tagNumber = tagNumber;
		this.bit40 = bit40;
		this.bit80 = bit80;
		this.constructed = constructed;
		setContents(contents);
	}

	public Asn1TaggedObject(int tagNumber, boolean bit40, boolean bit80, boolean constructed, InputStream is, long length)
			throws ParseException, IOException {
		this(tagNumber, bit40, bit80, constructed, Asn1Sequence.readContents(is, length));
	}

	public int getTagNumber() {
		return tagNumber;
	}

	/**
	 * Returns the value inside an EXPLICIT tag.
	 */
	public Asn1Value getExplicitObject() throws ParseException {
		return DerDecoder.decodeBytes(contents);
	}

	/**
	 * Returns the contents of an IMPLICIT tag, read as the given universal tag.
	 */
	public Asn1Value getImplicitObject(int universalTag) throws ParseException {
		try {
			return DerDecoder.createFromTag(universalTag, contents, constructed);
		} catch (IOException e) {
			throw new ParseException("Cannot read tagged value [" + tagNumber + "]: " + e.getMessage(), 0);
		}
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		DerDecoder.writeHeaderFull(out, tagNumber, bit80, bit40, constructed, contents.length);
		out.write(contents);
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		String inner = constructed ? getImplicitObject(16).print(indent, false) : HexUtil.toHex(contents);
		return (indentFirst ? indent : "") + "[" + tagNumber + "] " + inner;
	}
}
