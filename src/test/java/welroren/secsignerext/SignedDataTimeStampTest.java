/*
 * Builds CMS SignedData, EnvelopedData and RFC 3161 time stamp responses with Bouncy Castle from
 * one RSA key pair. It then reads them back through the program's own classes: CMSSignedData,
 * ContentInfoParser, TimeStampResponse, TimeStampToken and TimeStampResponseHolder. Each test
 * checks the fields those classes extract, and that inputs of the wrong kind throw ParseException.
 * Every certificate is signed with the same key it certifies, so the CA and all end certificates
 * share one key.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Reads CMS SignedData and RFC 3161 time stamps made by Bouncy Castle with the program's own
 * ASN.1 model.
 */
class SignedDataTimeStampTest {
	private static final X500Name CA = new X500Name("C=DE,O=Test CA,CN=Root");
	/**
	 * signerInfo puts this time into each signer's signed attributes, and getSigningTime is
	 * expected to return it.
	 */
	private static final Date SIGNING_TIME = new Date(1700000000000L);
	private static final byte[] DOCUMENT = "Vertrag über 100 Euro".getBytes(StandardCharsets.UTF_8);
	private static KeyPair keys;
	private static ContentSigner signer;
	private static DigestCalculatorProvider digests;
	private static X509CertificateHolder caCert;

	/**
	 * Runs once; caCert is made here, after signer exists because certificate signs with it, and
	 * before any test needs it as the issuer.
	 */
	@BeforeAll
	static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		digests = new JcaDigestCalculatorProviderBuilder().build();
		caCert = certificate(CA, 1, null);
	}

	/** A certificate issued by the CA, which has the same key; with a key id, it has an SKI. */
	static X509CertificateHolder certificate(X500Name subject, int serial, byte[] keyId) throws Exception {
		// The validity window encloses both SIGNING_TIME and the genTime of the time stamp used
		// below.
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(CA, BigInteger.valueOf(serial),
				new Date(1600000000000L), new Date(1900000000000L), subject,
				SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		if (null != keyId)
			builder.addExtension(Extension.subjectKeyIdentifier, false, new org.bouncycastle.asn1.DEROctetString(keyId));
		// Serial 3 is the TSA certificate; RFC 3161 requires its extended key usage to be marked
		// critical and to hold only time stamping.
		if (serial == 3)
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return builder.build(signer);
	}

	/**
	 * Every signer gets the same fixed signingTime attribute. With a key id, the SignerInfo names
	 * its signer by subject key identifier; otherwise it names the certificate's issuer and serial
	 * number.
	 */
	private static SignerInfoGenerator signerInfo(X509CertificateHolder cert, byte[] keyId) throws Exception {
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digests);
		builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(
				new Attribute(CMSAttributes.signingTime, new DERSet(new Time(SIGNING_TIME))))));
		return (null == keyId) ? builder.build(signer, cert) : builder.build(signer, keyId);
	}

	@Test
	void readsAttachedAndDetachedSignedData() throws Exception {
		// Alice is found by issuer and serial 2, and Bob by the key id 9,8,7,6 that his
		// certificate also carries as its SKI.
		byte[] keyId = { 9, 8, 7, 6 };
		X509CertificateHolder alice = certificate(new X500Name("CN=Alice"), 2, null);
		X509CertificateHolder bob = certificate(new X500Name("CN=Bob"), 5, keyId);
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(signerInfo(alice, null));
		generator.addSignerInfoGenerator(signerInfo(bob, keyId));
		generator.addCertificates(new JcaCertStore(List.of(caCert, alice, bob)));
		// the generator's own encoding is BER with indefinite lengths
		byte[] attached = generator.generate(new CMSProcessableByteArray(DOCUMENT), true).getEncoded();
		// The detached form leaves the document out and is encoded as DER, so it can be compared
		// byte for byte with getEncoded below.
		byte[] detached = generator.generate(new CMSProcessableByteArray(DOCUMENT), false).getEncoded("DER");

		CMSSignedData cms = new CMSSignedData(attached);
		assertTrue(cms.hasContent());
		assertArrayEquals(DOCUMENT, cms.getContent());
		assertEquals(2, cms.getSignerCount());
		// getSignerCount() - 1 is index 1, the second of the two signers.
		assertEquals(SIGNING_TIME, cms.getSigningTime(cms.getSignerCount() - 1));
		// the signers are found by issuer and serial number and by subject key identifier
		assertEquals(Set.of("Alice", "Bob"), Set.of(cms.signedData.getSignerCertificate(0).getSubject().getCommonName(),
				cms.signedData.getSignerCertificate(1).getSubject().getCommonName()));
		// The path for signer 1 has two entries and ends with the Root CA.
		PublicKeyCertificate[] path = cms.getCertificates(1);
		assertEquals(2, path.length);
		assertEquals("Root", path[1].getSubject().getCommonName());

		cms = new CMSSignedData(detached);
		assertFalse(cms.hasContent());
		assertNull(cms.getContent());
		assertEquals(SIGNING_TIME, cms.getSigningTime(0));
		// For a DER input, getEncoded gives back exactly the bytes that were read.
		assertArrayEquals(detached, cms.getEncoded());
	}

	@Test
	void refusesEnvelopedDataAndOtherData() throws Exception {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		// The EnvelopedData is encrypted for the CA certificate's key with AES-128-CBC; only its
		// content type matters here.
		generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
				new JcaX509CertificateConverter().getCertificate(caCert)));
		byte[] enveloped = generator.generate(new CMSProcessableByteArray(DOCUMENT),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();

		// as the Web-Start verifier tells the two apart
		assertThrows(ParseException.class, () -> new CMSSignedData(enveloped));
		// ContentInfoParser reads only the outer ContentInfo, so it accepts the enveloped data
		// that CMSSignedData refuses; 1.2.840.113549.1.7.3 is the PKCS#7 envelopedData type.
		ContentInfo info = new ContentInfoParser((Asn1Sequence) DerDecoder.decodeBytes(enveloped)).parseContentInfo();
		assertEquals("1.2.840.113549.1.7.3", info.getContentType().toString());
		assertThrows(ParseException.class, () -> new CMSSignedData(caCert.getEncoded()));
		assertThrows(ParseException.class, () -> new CMSSignedData(DOCUMENT));
	}

	@Test
	void readsTimeStampResponseAndToken() throws Exception {
		X509CertificateHolder tsa = certificate(new X500Name("CN=TSA"), 3, null);
		// The SHA-1 calculator hashes the TSA certificate for the token's signing certificate
		// reference, and the last argument is the policy OID that the tokens name.
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSignerInfoGeneratorBuilder(digests).build(signer, tsa),
				digests.get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
						new ASN1ObjectIdentifier("1.3.14.3.2.26"))),
				new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.5"));
		tokens.addCertificates(new JcaCertStore(List.of(tsa)));
		TimeStampRequestGenerator requests = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token, which getSignerCertificate and
		// getCertificate read back below.
		requests.setCertReq(true);
		byte[] imprint = MessageDigest.getInstance("SHA-256").digest(DOCUMENT);
		Date genTime = new Date(1700000123000L);
		org.bouncycastle.tsp.TimeStampResponse bcResponse = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(requests.generate(TSPAlgorithms.SHA256, imprint, BigInteger.TEN), BigInteger.valueOf(77), genTime);
		byte[] responseDer = bcResponse.getEncoded();
		byte[] tokenDer = bcResponse.getTimeStampToken().getEncoded();

		// The full response, status plus token, is read with TimeStampResponse; the token alone is
		// read with TimeStampToken below.
		TimeStampResponse response = new TimeStampResponse((Asn1Sequence) DerDecoder.decodeBytes(responseDer));
		assertEquals(genTime, response.getGenTime());
		assertArrayEquals(imprint, response.getMessageImprint().getHashedMessage());
		assertEquals("TSA", response.getSignerCertificate().getSubject().getCommonName());
		// 2.16.840.1.101.3.4.2.1 is SHA-256, the algorithm of the imprint in the request.
		assertEquals("2.16.840.1.101.3.4.2.1", response.getDigestAlgorithm().getAlgorithm().toString());

		TimeStampToken token = new TimeStampToken((Asn1Sequence) DerDecoder.decodeBytes(tokenDer));
		assertEquals(genTime, token.getTstInfo().getGenTime());
		assertEquals(BigInteger.TEN, token.getTstInfo().getNonce());
		assertEquals("TSA", token.getCertificate().getSubject().getCommonName());

		// TimeStampResponseHolder takes either a bare token or a full response. The printed text
		// shows the serial number and the imprint in hex, and for a full response also status 0,
		// which RFC 3161 calls granted.
		String printedToken = new TimeStampResponseHolder(new ByteArrayInputStream(tokenDer)).print("", false);
		assertTrue(printedToken.contains("serialNumber = 77"), printedToken);
		assertTrue(printedToken.contains(HexUtil.toHex(imprint)), printedToken);
		String printedResponse = new TimeStampResponseHolder(new ByteArrayInputStream(responseDer)).print("", false);
		assertTrue(printedResponse.contains("status = 0"), printedResponse);
		assertTrue(printedResponse.contains("serialNumber = 77"), printedResponse);

		// a token whose content is not a TSTInfo, and a response without a token
		byte[] signedData = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(DOCUMENT), true).getEncoded();
		assertThrows(ParseException.class, () -> new TimeStampToken((Asn1Sequence) DerDecoder.decodeBytes(signedData)));
		byte[] rejected = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generateRejectedResponse(new Exception("no")).getEncoded();
		// A rejected response has a failure status and no token, so the holder refuses it.
		assertThrows(ParseException.class, () -> new TimeStampResponseHolder(new ByteArrayInputStream(rejected)));
	}
}
