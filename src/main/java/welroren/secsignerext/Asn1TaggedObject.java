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
	/** identifier bit 0x40: the application class (private together with contextSpecific) */
	private final boolean application;
	/** identifier bit 0x80: the context-specific class */
	private final boolean contextSpecific;
	private final boolean constructed;

	public Asn1TaggedObject(int tagNumber, boolean application, boolean contextSpecific, boolean constructed, byte[] contents) {
		this.tagNumber = tagNumber;
		this.application = application;
		this.contextSpecific = contextSpecific;
		this.constructed = constructed;
		setContents(contents);
	}

	public Asn1TaggedObject(int tagNumber, boolean application, boolean contextSpecific, boolean constructed, InputStream is, long length)
			throws ParseException, IOException {
		this(tagNumber, application, contextSpecific, constructed, Asn1Sequence.readContents(is, length));
	}

	public int getTagNumber() {
		return tagNumber;
	}

	/**
	 * Returns the value inside an EXPLICIT tag.
	 */
	public Asn1Value getExplicitObject() throws ParseException {
		// Only the contents octets are decoded, as one complete encoding of their own. The outer
		// tag and length are not part of them.
		return DerDecoder.decodeBytes(contents);
	}

	/**
	 * Returns the contents of an IMPLICIT tag, read as the given universal tag.
	 */
	public Asn1Value getImplicitObject(int universalTag) throws ParseException {
		try {
			return DerDecoder.createFromTag(universalTag, contents, constructed);
		} catch (IOException e) {
			// The IOException becomes a ParseException with offset 0, so callers handle a single
			// exception type.
			throw new ParseException("Cannot read tagged value [" + tagNumber + "]: " + e.getMessage(), 0);
		}
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// The argument order here is contextSpecific then application, the reverse of the
		// constructor's order. Keep it when changing either call, or the class bits of the
		// identifier octet swap.
		DerDecoder.writeHeaderFull(out, tagNumber, contextSpecific, application, constructed, contents.length);
		out.write(contents);
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		// Constructed contents are printed as an implicit SEQUENCE (tag 16). Primitive contents
		// are printed as hex of the contents octets only, without the identifier or length.
		String inner = constructed ? getImplicitObject(16).print(indent, false) : HexUtil.toHex(contents);
		return (indentFirst ? indent : "") + "[" + tagNumber + "] " + inner;
	}
}
