package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Vector;

/**
 * The content of a CMS ContentInfo of type id-signedData (RFC 5652): SignedData ::= SEQUENCE {
 * version, digestAlgorithms SET, encapContentInfo, certificates [0] IMPLICIT OPTIONAL,
 * crls [1] IMPLICIT OPTIONAL, signerInfos SET OF SignerInfo }.
 */
public class SignedData extends Asn1Value {
	private final Asn1Sequence sequence;
	private final ContentInfo contentInfo;
	private CertificateSet certificates = new CertificateSet();
	private final Vector<SignerInfo> signerInfos = new Vector<SignerInfo>();

	public SignedData(Asn1Sequence sequence) throws ParseException {
		this.sequence = sequence;
		// Entries 0 and 1, version and digestAlgorithms, are not read; entry 2 is
		// encapContentInfo.
		contentInfo = new ContentInfoParser((Asn1Sequence) sequence.get(2)).parseContentInfo();
		int index = 3;
		// The tagged entries after encapContentInfo are the optional [0] and [1] blocks; the first
		// untagged entry ends the loop and is taken as signerInfos.
		for (; sequence.get(index) instanceof Asn1TaggedObject; index++) {
			// A [0] block is read as an implicit SET, tag 17. Without one, the empty
			// CertificateSet from the field stays; a second [0] replaces the first.
			Asn1TaggedObject tagged = (Asn1TaggedObject) sequence.get(index);
			// the crls [1] are not read
			if (0 == tagged.getTagNumber())
				certificates = new CertificateSet((Asn1Sequence) tagged.getImplicitObject(17));
		}
		Asn1Sequence infos = (Asn1Sequence) sequence.get(index);
		// An empty signerInfos SET gives a signer count of 0.
		for (int i = 0; i < infos.size(); i++)
			signerInfos.add(new SignerInfo((Asn1Sequence) infos.get(i)));
	}

	/**
	 * Returns the encapsulated content info.
	 */
	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	public int getSignerInfoCount() {
		return signerInfos.size();
	}

	public SignerInfo getSignerInfo(int i) {
		return signerInfos.get(i);
	}

	public CertificateSet getCertificates() {
		return certificates;
	}

	/**
	 * Returns the certificate of signer i from the certificates, or null if it is not there.
	 */
	public PublicKeyCertificate getSignerCertificate(int i) throws ParseException {
		return findCertificate(getSignerInfo(i), null);
	}

	/**
	 * Returns the first public key certificate that the signer identifies, or, when signer is
	 * null, whose subject is the given issuer.
	 */
	PublicKeyCertificate findCertificate(SignerInfo signer, X500Name subject) throws ParseException {
		for (int j = 0; j < certificates.getCount(); j++) {
			CertificateBase cert = certificates.getCertificate(j);
			if (!(cert instanceof PublicKeyCertificate))
				continue;
			PublicKeyCertificate pkc = (PublicKeyCertificate) cert;
			try {
				// With signer null, subject must not be null, else equals throws
				// NullPointerException.
				if ((null != signer) ? signer.isSignerCertificate(pkc) : subject.equals(pkc.getSubject()))
					return pkc;
			} catch (IOException e) {
				// The certificate index j serves as the error offset.
				throw new ParseException("Cannot read certificate " + j + ": " + e.getMessage(), j);
			}
		}
		return null;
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
		buffer.append("{\n" + ind1 + "encapContentInfo =\n" + contentInfo.print(ind1, true) + '\n');
		buffer.append(ind1 + "certificates =\n" + certificates.print(ind1, true) + '\n');
		for (SignerInfo signer : signerInfos)
			buffer.append(ind1 + "signerInfo =\n" + signer.print(ind1, true) + '\n');
		buffer.append(indent + "}");
		return buffer.toString();
	}
}
