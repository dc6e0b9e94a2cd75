/*
 * Wraps one parsed CMS SignedData and answers per-signer queries by index into its SignerInfos.
 * Certificates come from the CMS certificate store and from certificates added from outside.
 * verifyDetached reparses the signature with a supplied document as content, verify uses the
 * stored structure, and both check the signer with its certificate. Signing time comes from the
 * signed attributes and time stamps from the unsigned attributes.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import welroren.secsignerext.Asn1Sequence;
import welroren.secsignerext.CryptoException;
import welroren.secsignerext.DerDecoder;
import welroren.secsignerext.MessageResources;
import welroren.secsignerext.TimeStampToken;

/**
 * Eine CMS-Signatur (SignedData, Bouncy Castle) ohne das Dokument, das sie signiert: der Index
 * waehlt den Unterzeichner.
 */
public class DetachedSignature extends SignatureContainer {
	private final CMSSignedData cms;
	/**
	 * Certificates supplied from outside. getSignerCertificate searches them only after the
	 * embedded store, while getCertificates lists them first.
	 */
	private final List<SignerCertificate> addedCertificates = new ArrayList<SignerCertificate>();

	public DetachedSignature(byte[] signature) throws CMSException {
		this(new CMSSignedData(signature));
	}

	protected DetachedSignature(CMSSignedData cms) {
		this.cms = cms;
	}

	/** @return die CMS-Struktur der Signatur mit dem Index. */
	protected CMSSignedData getCms(int index) {
		return cms;
	}

	protected SignerInformation getSigner(int index) {
		// Builds a new list on each call, in the order of the SignerInfos collection. An index out
		// of range throws IndexOutOfBoundsException.
		return new ArrayList<SignerInformation>(cms.getSignerInfos().getSigners()).get(index);
	}

	@Override
	public int getSignatureCount() {
		return cms.getSignerInfos().size();
	}

	@Override
	public String getSignatureInfo(int index) {
		// The index is zero-based but shown one-based, so index 0 of two signers reads as 1 of 2.
		return MessageResources.format(10090310, index + 1, getSignatureCount());
	}

	@Override
	public Date getSigningTime(int index) {
		AttributeTable attributes = getSigner(index).getSignedAttributes();
		// Gives null when there are no signed attributes or no signingTime attribute. Only the
		// first value is read.
		Attribute time = null == attributes ? null : attributes.get(CMSAttributes.signingTime);
		return null == time ? null : Time.getInstance(time.getAttrValues().getObjectAt(0)).getDate();
	}

	@Override
	public void addSignerCertificate(SignerCertificate certificate) {
		addedCertificates.add(certificate);
	}

	@Override
	public SignerCertificate getSignerCertificate(int index) {
		// Returns the first embedded certificate matching the signer identifier. If that
		// certificate cannot be encoded or parsed, null is returned at once and the added
		// certificates are not tried.
		for (Object match : getCms(index).getCertificates().getMatches(getSigner(index).getSID()))
			try {
				return new SignerCertificate(((X509CertificateHolder) match).getEncoded());
			} catch (IOException | ParseException e) {
				return null;
			}
		// Reached only when the embedded store has no match.
		for (SignerCertificate certificate : addedCertificates)
			if (getSigner(index).getSID().match(certificate.getX509Certificate()))
				return certificate;
		return null;
	}

	@Override
	public SignerCertificate[] getCertificates(int index) {
		List<SignerCertificate> certificates = new ArrayList<SignerCertificate>(addedCertificates);
		// A null selector matches every certificate in the store.
		for (X509CertificateHolder holder : getCms(index).getCertificates().getMatches(null))
			try {
				certificates.add(new SignerCertificate(holder.getEncoded()));
			} catch (IOException | ParseException e) {
				// ein unlesbares Zertifikat hilft keiner Kette
			}
		return certificates.toArray(new SignerCertificate[0]);
	}

	@Override
	public boolean hasEmbeddedContent() {
		return false;
	}

	@Override
	public byte[] getEmbeddedContent() {
		return null;
	}

	/** @return die Signaturzeitstempel des Unterzeichners (unsignierte Attribute). */
	@Override
	public TimeStampToken[] getSignatureTimeStamps(int index) {
		AttributeTable attributes = getSigner(index).getUnsignedAttributes();
		// Null means the attribute is absent. An empty array means all entries were unreadable.
		if (null == attributes || null == attributes.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken))
			return null;
		List<TimeStampToken> tokens = new ArrayList<TimeStampToken>();
		ASN1EncodableVector all = attributes.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		for (int i = 0; i < all.size(); i++)
			try {
				// Each attribute's first value is re-encoded and decoded with the project's DER
				// decoder. Unreadable entries are logged and skipped.
				tokens.add(new TimeStampToken((Asn1Sequence) DerDecoder.decodeBytes(Attribute.getInstance(all.get(i)).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded())));
			} catch (IOException | ParseException e) {
				welroren.secsignerext.Log.warn("Unreadable signature time stamp: " + e.getMessage());
			}
		return tokens.toArray(new TimeStampToken[0]);
	}

	@Override
	public byte[] getTimeStampedSignatureData(int index) {
		// The raw signature value, which is the data a signature time stamp covers.
		return getSigner(index).getSignature();
	}

	@Override
	public MessageDigest getSigningAlgorithm(int index) throws NoSuchAlgorithmException {
		// The digest OID is used as the algorithm name. An OID the providers do not know raises
		// NoSuchAlgorithmException.
		return MessageDigest.getInstance(getSigner(index).getDigestAlgOID());
	}

	/** @return der SignerInfo des Unterzeichners. */
	public SignerInfo getSignerInfo(int index) throws ParseException {
		return getSigner(index).toASN1Structure();
	}

	/**
	 * Prueft die Signatur ueber das Dokument.
	 *
	 * @param document das Dokument, oder null: dann das des DigestState
	 */
	public boolean verifyDetached(int index, byte[] document, DigestState digestState, byte[] fixedDigest, Object reserved, Date algorithmCheckDate, boolean ocspCheck, Vector messages)
			throws CryptoException {
		// A document passed in takes precedence over the one in digestState.
		if (null == document && null != digestState)
			document = digestState.getData();
		if (null == document)
			throw new CryptoException(MessageResources.getText(10090311));
		try {
			// Reparses the encoded signature with the document attached as content, so the digest
			// is recomputed over it.
			return verifySigner(index, new CMSSignedData(new CMSProcessableByteArray(document), cms.getEncoded()));
		} catch (CMSException | IOException e) {
			throw new CryptoException(e.getMessage());
		}
	}

	@Override
	public boolean verify(int index, Date algorithmCheckDate, CertChainValidator validator, boolean ocspCheck, boolean reserved, Vector messages) throws CryptoException {
		// Checks against the stored structure as it is, with no document attached.
		return verifySigner(index, getCms(index));
	}

	/**
	 * @return ob die Signatur des Unterzeichners in signed zu seinem Zertifikat und dem Inhalt passt.
	 */
	protected boolean verifySigner(int index, CMSSignedData signed) throws CryptoException {
		// Without a certificate no check is possible, so this throws rather than returning false.
		SignerCertificate certificate = getSignerCertificate(index);
		if (null == certificate)
			throw new CryptoException(MessageResources.getText(10090312));
		// The signer is looked up again by SID because signed is a separate parse of the
		// signature.
		SignerInformation signer = signed.getSignerInfos().get(getSigner(index).getSID());
		try {
			return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate.getX509Certificate()));
		} catch (CMSSignerDigestMismatchException e) {
			return false;
		} catch (Exception e) {
			throw new CryptoException(e.getMessage());
		}
	}

	/** @return eine Zeile ueber die Signatur. */
	public String describe(String indent, boolean withCertificates, boolean withAttributes) {
		return indent + toString();
	}

	@Override
	public String toString() {
		return MessageResources.format(10090313, getSignatureCount());
	}
}
