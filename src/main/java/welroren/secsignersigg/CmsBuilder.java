package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Baut mit Bouncy Castle die CMS-Strukturen des SecSigners: SignedData mit einer Karte als
 * Unterzeichner (auch als Gegenzeichnung einer vorhandenen Signatur) und EnvelopedData fuer
 * Empfaengerzertifikate (RSA).
 */
final class CmsBuilder {
	private CmsBuilder() {
	}

	/**
	 * @param hashAlgorithm der Name des Hash-Algorithmus (z.B. "SHA-256"); null oder "autoselect"
	 *            waehlen SHA-256
	 * @return der JCA-Name des Signaturalgorithmus zum Schluessel des Zertifikats, z.B.
	 *         "SHA256withRSAandMGF1".
	 */
	static String signatureAlgorithm(X509Certificate cert, String hashAlgorithm, boolean pssPadding) {
		// Example: " sha-256 " becomes "SHA256", giving "SHA256withRSA"; null or any case of
		// "autoselect" also gives "SHA256".
		String hash = null == hashAlgorithm || "autoselect".equalsIgnoreCase(hashAlgorithm.trim()) ? "SHA256" : hashAlgorithm.trim().toUpperCase(Locale.ROOT).replace("SHA-", "SHA");
		// Any key algorithm other than RSA is treated as EC, and then pssPadding has no effect.
		if (!"RSA".equals(cert.getPublicKey().getAlgorithm()))
			return hash + "withECDSA";
		return hash + (pssPadding ? "withRSAandMGF1" : "withRSA");
	}

	/**
	 * Signiert das Dokument mit der Einheit der Karte.
	 *
	 * @param oldSignature eine vorhandene Signatur (CMS), die mit unterschrieben wird, oder null
	 * @param encapsulate ob das Dokument in die Signatur kommt
	 * @param attributeCerts Attributzertifikate (DER), die in die Signatur kommen
	 * @return die CMS-Signatur (DER).
	 */
	static byte[] sign(final Card card, final SignatureUnit unit, X509Certificate cert, byte[] document, byte[] oldSignature, boolean encapsulate, final String algorithm,
	        boolean includeCert, List<byte[]> attributeCerts) throws CardException, SecSignerException {
		return sign(card, unit, cert, document, oldSignature, encapsulate, algorithm, includeCert, attributeCerts, null, null);
	}

	/**
	 * Signiert das Dokument wie oben; Daten, die mit dem Dokument signiert werden, kommen als
	 * signiertes Attribut in die Signatur, Daten, die nur mitkommen, als unsigniertes, beide vom
	 * Typ id-data (1.2.840.113549.1.7.1) mit einem OCTET STRING als Wert.
	 *
	 * @param signedData die mit dem Dokument signierten Daten, oder null
	 * @param unsignedData die unsigniert mitgegebenen Daten, oder null
	 */
	static byte[] sign(final Card card, final SignatureUnit unit, X509Certificate cert, byte[] document, byte[] oldSignature, boolean encapsulate, final String algorithm,
	        boolean includeCert, List<byte[]> attributeCerts, byte[] signedData, byte[] unsignedData) throws CardException, SecSignerException {
		// This runs outside the try, so an unknown algorithm name escapes as the finder's own
		// exception and not as SecSignerException.
		final AlgorithmIdentifier algorithmId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
		// Bouncy Castle writes the bytes to be signed into toBeSigned, and getSignature hands them
		// to the card in one call.
		ContentSigner signer = new ContentSigner() {
			private final ByteArrayOutputStream toBeSigned = new ByteArrayOutputStream();

			@Override
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algorithmId;
			}

			@Override
			public OutputStream getOutputStream() {
				return toBeSigned;
			}

			@Override
			public byte[] getSignature() {
				try {
					// getSignature cannot throw the checked CardException, so it is wrapped here
					// and unwrapped by the catch below.
					return card.sign(unit, toBeSigned.toByteArray(), algorithm);
				} catch (CardException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			JcaSignerInfoGeneratorBuilder signerInfo = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
			// The given table is extended with the default signed attributes, such as content type
			// and message digest, so the data attribute comes along with them.
			if (null != signedData)
				signerInfo.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(dataAttribute(signedData)));
			if (null != unsignedData)
				signerInfo.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(dataAttribute(unsignedData)));
			generator.addSignerInfoGenerator(signerInfo.build(signer, cert));
			if (includeCert)
				generator.addCertificate(new JcaX509CertificateHolder(cert));
			// An empty list adds no attribute certificates; an unparsable entry ends in
			// SecSignerException.
			for (byte[] attributeCert : attributeCerts)
				generator.addAttributeCertificate(new X509AttributeCertificateHolder(attributeCert));
			// Only the certificates of the old signature are copied here; its signers are merged
			// after generating.
			CMSSignedData old = null == oldSignature ? null : new CMSSignedData(oldSignature);
			if (null != old) {
				generator.addCertificates(old.getCertificates());
				generator.addAttributeCertificates(old.getAttributeCertificates());
			}
			CMSTypedData content = new CMSProcessableByteArray(document);
			// With encapsulate false the result is detached and holds only the signer infos and
			// certificates.
			CMSSignedData signed = generator.generate(content, encapsulate);
			if (null != old) {
				// the new signer comes last, after the signers of the old signature
				List<SignerInformation> signers = new ArrayList<>(old.getSignerInfos().getSigners());
				signers.addAll(signed.getSignerInfos().getSigners());
				// The old signer infos are kept unchanged, so their signatures stay valid next to
				// the new one.
				signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers));
			}
			return signed.getEncoded();
		} catch (IllegalStateException e) {
			if (e.getCause() instanceof CardException)
				throw (CardException) e.getCause();
			throw e;
		} catch (Exception e) {
			// Every other failure, including an unreadable old signature, is reported with code
			// -1.
			throw new SecSignerException(-1, "Cannot build the CMS signature: " + e);
		}
	}

	private static AttributeTable dataAttribute(byte[] data) {
		return new AttributeTable(new Attribute(CMSObjectIdentifiers.data, new DERSet(new DEROctetString(data))));
	}

	/**
	 * @return das Dokument, das eine CMS-Signatur enthaelt, oder null, wenn sie keines enthaelt.
	 */
	static byte[] getContent(byte[] signature) throws SecSignerException {
		try {
			CMSSignedData signed = new CMSSignedData(signature);
			// A detached signature has no signed content, which gives null; the cast relies on the
			// parsed content being a byte array.
			return null == signed.getSignedContent() ? null : (byte[]) signed.getSignedContent().getContent();
		} catch (CMSException e) {
			throw new SecSignerException(-1, "Not a CMS signature: " + e);
		}
	}

	/**
	 * Verschluesselt die Daten fuer die Empfaenger (CMS EnvelopedData, AES-256).
	 *
	 * @param certificates die Zertifikate der Empfaenger (DER)
	 */
	static byte[] encrypt(byte[] data, byte[][] certificates) throws SecSignerException {
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			for (X509Certificate cert : parseCertificates(certificates))
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
			// Each call encrypts the data with a fresh AES-256-CBC content key, which is wrapped
			// once for every recipient certificate.
			return generator.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
		} catch (SecSignerException e) {
			throw e;
		} catch (Exception e) {
			throw new SecSignerException(-1, "Cannot encrypt: " + e);
		}
	}

	/**
	 * Entschluesselt CMS EnvelopedData mit dem Schluessel des Empfaengers.
	 *
	 * @return die Daten, oder null, wenn sie nicht fuer das Zertifikat verschluesselt sind.
	 */
	static byte[] decrypt(byte[] enveloped, java.security.PrivateKey key, X509Certificate cert) throws SecSignerException {
		try {
			org.bouncycastle.cms.RecipientInformation recipient = new org.bouncycastle.cms.CMSEnvelopedData(enveloped).getRecipientInfos()
					.get(new org.bouncycastle.cms.jcajce.JceKeyTransRecipientId(cert));
			// The result is null when no recipient info matches this certificate; a wrong key or
			// corrupt data throws instead.
			return null == recipient ? null : recipient.getContent(new org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient(key));
		} catch (Exception e) {
			throw new SecSignerException(-1, "Cannot decrypt: " + e);
		}
	}

	/**
	 * @return die Zertifikate (DER) als X509Certificate.
	 */
	static X509Certificate[] parseCertificates(byte[][] certificates) throws SecSignerException {
		// The result keeps the length and order of the input; one unparsable entry fails the whole
		// call.
		X509Certificate[] result = new X509Certificate[certificates.length];
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < certificates.length; i++)
				result[i] = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificates[i]));
		} catch (GeneralSecurityException e) {
			throw new SecSignerException(-1, "Invalid certificate: " + e);
		}
		return result;
	}
}
