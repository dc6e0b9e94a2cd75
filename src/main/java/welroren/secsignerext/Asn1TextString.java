package welroren.secsignerext;

import java.nio.charset.Charset;

/**
 * Base of the ASN.1 string types that differ only in their tag and character set. The printed
 * form and toString are the text.
 */
abstract class Asn1TextString extends Asn1Value {
	private final Charset charset;

	Asn1TextString(byte[] contents, int tag, Charset charset) {
		// A non-negative tagNo makes the inherited writeTo write a universal header plus the
		// contents, instead of delegating to getEncoded.
		this.tagNo = tag;
		this.charset = charset;
		setContents(contents);
	}

	@Override
	public boolean isString() {
		return true;
	}

	@Override
	public String print(String indent, boolean indentFirst) {
		// The text is decoded with the charset given by the subclass; bytes invalid in that
		// charset are replaced, not rejected.
		return (indentFirst ? indent : "") + new String(contents, charset);
	}
}
