/*
 * Decodes one CMS signer entry in the constructor from its ASN.1 sequence, keeping the signer
 * identifier, both algorithms, the optional signed attributes and the signature bytes; nothing
 * after the signature is read. SignedData.findCertificate calls isSignerCertificate on each public
 * key certificate to find this signer's certificate. print renders the decoded fields as an
 * indented block, and getEncoded returns the sequence as it was read.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

/**
 * One signer of a CMS SignedData (RFC 5652): SignerInfo ::= SEQUENCE { version,
 * sid SignerIdentifier, digestAlgorithm, signedAttrs [0] IMPLICIT OPTIONAL, signatureAlgorithm,
 * signature OCTET STRING, unsignedAttrs [1] IMPLICIT OPTIONAL }. The signer is identified by
 * issuer and serial number or by [0] subject key identifier.
 */
public class SignerInfo extends Asn1Value {
	private final Asn1Sequence sequence;
	private X500Name sidIssuer;
	private BigInteger sidSerialNumber;
	private byte[] sidKeyIdentifier;
	private final AlgorithmIdentifier digestAlgorithm;
	private SignedAttributes signedAttributes;
	private final AlgorithmIdentifier signatureAlgorithm;
	private final byte[] signature;

	public SignerInfo(Asn1Sequence sequence) throws ParseException {
		this.sequence = sequence;
		// Index 0 holds the version, which is skipped. index advances as each field is read, so an
		// IOException becomes a ParseException that carries the position reached.
		int index = 1;
		try {
			Asn1Value sid = sequence.get(index++);
			// The issuer-and-serial form is a SEQUENCE. Any other value is taken as the tagged key
			// identifier and read implicitly as an OCTET STRING (tag 4), so exactly one of
			// sidIssuer and sidKeyIdentifier is set.
			if (sid instanceof Asn1Sequence) {
				sidIssuer = new X500Name((Asn1Sequence) ((Asn1Sequence) sid).get(0));
				sidSerialNumber = ((ASN1Integer) ((Asn1Sequence) sid).get(1)).getBigInteger();
			} else {
				sidKeyIdentifier = ((Asn1OctetString) ((Asn1TaggedObject) sid).getImplicitObject(4)).getOctets();
			}
			digestAlgorithm = new AlgorithmIdentifier((Asn1Sequence) sequence.get(index++));
			// A tagged value at this position can only be signedAttrs. Without it the signature
			// algorithm comes next, and index is not advanced.
			if (sequence.get(index) instanceof Asn1TaggedObject) {
				// 17 is the ASN.1 SET tag
				signedAttributes = new SignedAttributes((Asn1Sequence) ((Asn1TaggedObject) sequence.get(index++)).getImplicitObject(17));
			}
			signatureAlgorithm = new AlgorithmIdentifier((Asn1Sequence) sequence.get(index++));
			signature = ((Asn1OctetString) sequence.get(index)).getOctets();
		} catch (IOException e) {
			throw new ParseException("Cannot read SignerInfo: " + e.getMessage(), index);
		}
	}

	/**
	 * Tells whether the certificate is the one that the signer identifier names.
	 */
	public boolean isSignerCertificate(PublicKeyCertificate cert) throws IOException {
		// An issuer-and-serial identifier must match both values. Otherwise the first subject key
		// identifier extension decides, and a certificate without one never matches.
		if (null != sidIssuer)
			return sidSerialNumber.equals(cert.getSerialNumber()) && sidIssuer.equals(cert.getIssuer());
		for (CertExtension extension : cert.getExtensions()) {
			if (extension.getOid().matches(Asn1ObjectIdentifier.SUBJECT_KEY_IDENTIFIER))
				return ByteUtil.areEqual(sidKeyIdentifier, ((Asn1OctetString) extension.value).getOctets());
		}
		return false;
	}

	public AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	/**
	 * Returns the signed attributes, or null when the signer has none.
	 */
	public SignedAttributes getSignedAttributes() {
		return signedAttributes;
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
		buffer.append("{\n");
		// Mirrors the constructor: whichever identifier form was read is the one printed.
		if (null != sidIssuer)
			buffer.append(ind1 + "issuer = " + sidIssuer.getValue() + '\n' + ind1 + "serialNumber = " + sidSerialNumber + '\n');
		else
			buffer.append(ind1 + "subjectKeyIdentifier = " + HexUtil.toHex(sidKeyIdentifier) + '\n');
		buffer.append(ind1 + "digestAlgorithm = " + digestAlgorithm.getAlgorithm() + '\n');
		if (null != signedAttributes)
			buffer.append(ind1 + "signedAttributes =\n" + signedAttributes.print(ind1, true) + '\n');
		buffer.append(ind1 + "signatureAlgorithm = " + signatureAlgorithm.getAlgorithm() + '\n');
		buffer.append(ind1 + "signature = " + HexUtil.toHex(signature) + '\n');
		buffer.append(indent + "}");
		return buffer.toString();
	}
}
