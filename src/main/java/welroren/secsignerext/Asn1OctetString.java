package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * An ASN.1 OCTET STRING. A constructed (BER) string is joined from its parts when it is read and
 * written back as one primitive DER string.
 */
public class Asn1OctetString extends Asn1Value {

	public Asn1OctetString(byte[] octets) {
		tagNo = 4;
		setContents(octets);
	}

	/**
	 * @param contents the contents octets; when constructed, nested OCTET STRINGs that are joined
	 */
	public Asn1OctetString(byte[] contents, boolean constructed) throws ParseException {
		// Constructed contents are decoded as nested elements and joined into one primitive
		// string.
		this(constructed ? join(new Asn1Sequence(contents, true)) : contents);
	}

	/**
	 * Joins the parts of an indefinite-length OCTET STRING.
	 */
	public Asn1OctetString(Asn1Sequence parts) throws ParseException {
		this(join(parts));
	}

	public Asn1OctetString(InputStream is, long length) throws ParseException, IOException {
		this(Asn1Sequence.readContents(is, length));
	}

	private static byte[] join(Asn1Sequence parts) throws ParseException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.size(); i++) {
			if (!(parts.get(i) instanceof Asn1OctetString))
				throw new ParseException("Constructed octet string holds " + parts.get(i).getClass().getName(), i);
			out.writeBytes(((Asn1OctetString) parts.get(i)).contents);
		}
		return out.toByteArray();
	}

	public byte[] getOctets() throws IOException {
		// Returns the stored array itself, so changes to it alter this value and its encoding.
		return contents;
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		return (indentFirst ? indent : "") + HexUtil.toHex(contents);
	}
}
