package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Vector;

/**
 * A CMS SignedData (RFC 5652) read from its DER or BER form: a ContentInfo of type id-signedData.
 * It gives the signed content (attached or none when detached), the signers, their certificates
 * and signed attributes. TimeStampToken builds on it. The signatures are not checked here.
 */
public class CMSSignedData extends Asn1Value {
	private final ContentInfo contentInfo;
	protected SignedData signedData;

	public CMSSignedData(byte[] encoded) throws ParseException {
		try {
			contentInfo = new ContentInfoParser((Asn1Sequence) DerDecoder.decodeBytes(encoded)).parseContentInfo();
		} catch (RuntimeException e) {
			// a value of a wrong type or a sequence that ends early
			throw new ParseException("Not a CMS ContentInfo: " + e, 0);
		}
		// A ContentInfo of any other type parses without error and is rejected here with its type
		// in the message.
		if (!(contentInfo.getContent() instanceof SignedData))
			throw new ParseException("Not a CMS SignedData: content type " + contentInfo.getContentType(), 0);
		signedData = (SignedData) contentInfo.getContent();
	}

	/**
	 * Throws unless the encapsulated content has the given type.
	 */
	protected void requireContentType(String oid) throws ParseException {
		Asn1ObjectIdentifier type = signedData.getContentInfo().getContentType();
		if (!type.matches(oid))
			throw new ParseException("Encapsulated content type is " + type + ", not " + oid, 0);
	}

	/**
	 * Parses the encapsulated content by its type: TSTInfo becomes a TimeStampTokenInfo. Other
	 * content stays an OCTET STRING.
	 */
	protected void parseContent() throws ParseException {
		ContentInfo encapsulated = signedData.getContentInfo();
		Asn1Value content = encapsulated.getContent();
		// After the first call the content is a TimeStampTokenInfo, not an OCTET STRING, so
		// calling this again does nothing.
		if (encapsulated.getContentType().matches(Asn1ObjectIdentifier.TST_INFO) && content instanceof Asn1OctetString) {
			try {
				// IOException from TSTInfo parsing is turned into ParseException at offset 0,
				// keeping only the message.
				encapsulated.setContent(new TimeStampTokenInfo(((Asn1OctetString) content).getOctets()));
			} catch (IOException e) {
				throw new ParseException("Cannot read TSTInfo: " + e.getMessage(), 0);
			}
		}
	}

	/**
	 * Tells whether the signed content is in this SignedData (false when it is detached).
	 */
	public boolean hasContent() {
		return null != signedData.getContentInfo().getContent();
	}

	/**
	 * Returns the signed content, or null when it is detached.
	 */
	public byte[] getContent() throws IOException {
		Asn1Value content = signedData.getContentInfo().getContent();
		// An OCTET STRING yields only its contents; any other content yields its full encoding,
		// tag and length included.
		if (content instanceof Asn1OctetString)
			return ((Asn1OctetString) content).getOctets();
		return (null == content) ? null : content.getEncoded();
	}

	public int getSignerCount() {
		return signedData.getSignerInfoCount();
	}

	/**
	 * Returns the signing-time attribute of signer i, or null if the signer has none.
	 */
	public Date getSigningTime(int i) {
		SignedAttributes attributes = getSignedAttributes(i);
		Asn1Value time = (null == attributes) ? null : attributes.getAttributeValue(Asn1ObjectIdentifier.SIGNING_TIME);
		// A signing-time value that is not a DerTime throws ClassCastException.
		return (null == time) ? null : ((DerTime) time).getDate();
	}

	public SignedAttributes getSignedAttributes(int i) {
		return signedData.getSignerInfo(i).getSignedAttributes();
	}

	/**
	 * Returns the certificate path of signer i that the certificates hold: the signer's
	 * certificate first, then each issuer's certificate as long as it is found. It is empty
	 * when the signer's certificate is not there.
	 */
	public PublicKeyCertificate[] getCertificates(int i) throws ParseException {
		Vector<PublicKeyCertificate> path = new Vector<PublicKeyCertificate>();
		PublicKeyCertificate cert = signedData.getSignerCertificate(i);
		// The walk ends when findCertificate finds no issuer or returns a certificate already in
		// the path. A self-issued root whose lookup finds itself is one such case, and without the
		// check the loop would not end.
		while (null != cert && !path.contains(cert)) {
			path.add(cert);
			cert = signedData.findCertificate(null, cert.getIssuer());
		}
		return path.toArray(new PublicKeyCertificate[path.size()]);
	}

	@Override
	public byte[] getEncoded() {
		return contentInfo.getEncoded();
	}

	@Override
	public String print(String indent, boolean indentFirst) throws ParseException {
		return contentInfo.print(indent, indentFirst);
	}
}
