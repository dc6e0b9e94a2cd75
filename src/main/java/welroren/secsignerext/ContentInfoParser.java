package welroren.secsignerext;

import java.text.ParseException;

/**
 * Reads a CMS ContentInfo or EncapsulatedContentInfo from its sequence. SignedData content is
 * parsed into a SignedData; any other content is kept as it was decoded.
 */
public class ContentInfoParser {
	private final Asn1Sequence sequence;

	public ContentInfoParser(Asn1Sequence sequence) {
		this.sequence = sequence;
	}

	public ContentInfo parseContentInfo() throws ParseException {
		// The content type must come first; it decides below whether the content is parsed
		// further.
		if (!(sequence.get(0) instanceof Asn1ObjectIdentifier))
			throw new ParseException("ContentInfo must start with the content type, not " + sequence.get(0), 0);
		Asn1ObjectIdentifier contentType = (Asn1ObjectIdentifier) sequence.get(0);
		Asn1Value content = null;
		// The content is optional; when present it must be the element tagged [0], and its
		// explicit inner value is taken.
		if (sequence.size() > 1) {
			Asn1TaggedObject tagged = (Asn1TaggedObject) sequence.get(1);
			if (0 != tagged.getTagNumber())
				throw new ParseException("Unknown ContentInfo tag: " + tagged.getTagNumber(), 0);
			content = tagged.getExplicitObject();
			// Only SignedData is parsed further; every other content type stays as decoded.
			if (contentType.matches(Asn1ObjectIdentifier.SIGNED_DATA))
				content = new SignedData((Asn1Sequence) content);
		}
		return new ContentInfo(sequence, contentType, content);
	}
}
