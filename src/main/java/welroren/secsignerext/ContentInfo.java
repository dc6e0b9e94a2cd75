package welroren.secsignerext;

import java.text.ParseException;

/**
 * A CMS ContentInfo (RFC 5652): ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER,
 * content [0] EXPLICIT ANY OPTIONAL }. It serves the EncapsulatedContentInfo of a SignedData as
 * well, whose content is an OCTET STRING. ContentInfoParser builds it.
 */
public class ContentInfo extends Asn1Value {
	/**
	 * The decoded sequence is kept so that getEncoded returns the bytes exactly as they were read,
	 * not a new encoding of the fields.
	 */
	private final Asn1Sequence sequence;
	private final Asn1ObjectIdentifier contentType;
	private Asn1Value content;

	ContentInfo(Asn1Sequence sequence, Asn1ObjectIdentifier contentType, Asn1Value content) {
		this.sequence = sequence;
		this.contentType = contentType;
		this.content = content;
	}

	public Asn1ObjectIdentifier getContentType() {
		return contentType;
	}

	/**
	 * Returns the content: a SignedData, a TimeStampTokenInfo once the content is parsed, the
	 * OCTET STRING of other encapsulated content, or null when there is none (detached).
	 */
	public Asn1Value getContent() {
		return content;
	}

	/**
	 * Replacing the content does not touch the kept sequence, so getEncoded still returns the
	 * bytes as they were first read.
	 */
	void setContent(Asn1Value content) {
		this.content = content;
	}

	@Override
	public byte[] getEncoded() {
		return sequence.getEncoded();
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		String ind1 = indent + "    ";
		StringBuffer buffer = new StringBuffer();
		if (indentFirst)
			buffer.append(indent);
		buffer.append("{\n" + ind1 + "contentType = " + contentType + '\n');
		// Detached content has no content line in the printout.
		if (null != content)
			buffer.append(ind1 + "content =\n" + content.print(ind1, true) + '\n');
		buffer.append(indent + "}");
		return buffer.toString();
	}
}
