/*
 * Builds DER test objects with Bouncy Castle, all signed by one RSA key pair made once for the
 * class, and decodes them with the program's PublicKeyCertificate, CertRevocationList and
 * AttrCertificate. Each test checks decoded fields and printed text, and checks that getEncoded
 * returns the input bytes unchanged. printedExtension finds one extension by dotted OID and
 * returns only its print, so text checks need not scan a whole certificate print. The Common PKI
 * test also shows that currency names in prints come from a SecSigner configuration built in
 * between.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.isismtt.ocsp.CertHash;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.MonetaryLimit;
import org.bouncycastle.asn1.isismtt.x509.NamingAuthority;
import org.bouncycastle.asn1.isismtt.x509.ProcurationSyntax;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.DirectoryString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Decodes certificates, CRLs and attribute certificates made by Bouncy Castle with the program's
 * own ASN.1 model, and prints and re-encodes them.
 */
class CertificateModelTest {
	/**
	 * Issuer of every test object. The same key pair signs and serves as subject key, so no second
	 * pair is needed.
	 */
	private static final org.bouncycastle.asn1.x500.X500Name CA = new org.bouncycastle.asn1.x500.X500Name("C=DE,O=Test CA,CN=Root");
	private static KeyPair keys;
	private static ContentSigner signer;
	/**
	 * Fixed validity bounds in epoch milliseconds keep the builder input the same on every run.
	 */
	private static final Date FROM = new Date(1700000000000L);
	private static final Date UNTIL = new Date(1800000000000L);

	@BeforeAll
	static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
	}

	private static X509v3CertificateBuilder builder(String subject) {
		return new X509v3CertificateBuilder(CA, BigInteger.valueOf(4711), FROM, UNTIL,
				new org.bouncycastle.asn1.x500.X500Name(subject),
				org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
	}

	/**
	 * Prints the first extension whose OID matches, with empty indent and false flag; if none
	 * matches it fails with an AssertionError naming the OID.
	 */
	private static String printedExtension(PublicKeyCertificate cert, String oid) throws Exception {
		for (CertExtension extension : cert.getExtensions())
			if (extension.getOid().matches(oid))
				return extension.print("", false);
		throw new AssertionError("no extension " + oid);
	}

	@Test
	void decodesPrintsAndReencodesCertificate() throws Exception {
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		byte[] der = builder("C=DE,O=Example GmbH,CN=Alice Example")
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation))
				.addExtension(Extension.subjectAlternativeName, false,
						new GeneralNames(new GeneralName(GeneralName.rfc822Name, "alice@example.org")))
				.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(keys.getPublic()))
				.build(signer).getEncoded();

		PublicKeyCertificate cert = new PublicKeyCertificate(der);

		assertEquals("Alice Example", cert.getSubject().getCommonName());
		// getValue lists the RDNs from last to first, CN before C, against the C-first order given
		// to the builder.
		assertEquals("CN=Alice Example,O=Example GmbH,C=DE", cert.getSubject().getValue());
		assertEquals("CN=Root,O=Test CA,C=DE", cert.getIssuer().getValue());
		assertEquals(BigInteger.valueOf(4711), cert.getSerialNumber());
		assertEquals(((RSAPublicKey) keys.getPublic()).getModulus(), cert.getModulus());
		// Extensions keep their encoding order, so the authority key identifier added last sits at
		// index 3 and decodes to its own class.
		assertEquals(4, cert.getExtensions().size());
		assertInstanceOf(AuthorityKeyIdentifierExtension.class, cert.getExtensions().get(3));
		byte[] keyId = utils.createAuthorityKeyIdentifier(keys.getPublic()).getKeyIdentifier();
		// The printed key identifier must hold the same hex that Bouncy Castle derives from the
		// public key.
		assertTrue(printedExtension(cert, "2.5.29.35").contains(HexUtil.toHex(keyId)));

		String printed = cert.print("", false);
		assertTrue(printed.contains("Alice Example"), printed);
		assertTrue(printed.contains("serialNumber = 4711"), printed);
		// A critical extension prints its OID followed by (critical).
		assertTrue(printed.contains("2.5.29.19 (critical) = "), printed);
		assertArrayEquals(der, cert.getEncoded());
		// The reported encoded length must agree with the input length.
		assertEquals(der.length, cert.getEncodedLength());
	}

	@Test
	void decodesCrl() throws Exception {
		Date thisUpdate = new Date(1700000000000L);
		Date nextUpdate = new Date(1700600000000L);
		X509v2CRLBuilder builder = new X509v2CRLBuilder(CA, thisUpdate);
		builder.setNextUpdate(nextUpdate);
		// One revoked entry, serial 10, reason keyCompromise; the CRL number 7 is checked in the
		// print below.
		builder.addCRLEntry(BigInteger.TEN, thisUpdate, CRLReason.keyCompromise);
		builder.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.ASN1Integer(7));
		byte[] der = builder.build(signer).getEncoded();

		// Unlike the certificate classes, which take bytes, CertRevocationList takes an already
		// decoded sequence.
		CertRevocationList crl = new CertRevocationList((Asn1Sequence) DerDecoder.decodeBytes(der));

		assertEquals("Root", crl.getTbsCertList().getIssuer().getCommonName());
		assertEquals(thisUpdate, crl.getTbsCertList().getThisUpdate());
		assertEquals(nextUpdate, crl.getTbsCertList().getNextUpdate());
		assertTrue(crl.print("", false).contains("2.5.29.20 = 7"));
		assertArrayEquals(der, crl.getEncoded());
	}

	@Test
	void decodesAttributeCertificateAndPrintsAttributes() throws Exception {
		X509v2AttributeCertificateBuilder builder = new X509v2AttributeCertificateBuilder(
				new AttributeCertificateHolder(new org.bouncycastle.asn1.x500.X500Name("CN=Holder")),
				new AttributeCertificateIssuer(CA), BigInteger.valueOf(99), FROM, UNTIL);
		// A MonetaryLimit is amount × 10^exponent, so 25 × 10³ must print as 25000 EUR.
		builder.addAttribute(new ASN1ObjectIdentifier(Asn1ObjectIdentifier.MONETARY_LIMIT), new MonetaryLimit("EUR", 25, 3));
		// An attribute OID the program has no special meaning for must still print as OID = text.
		builder.addAttribute(new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.9"), new DERUTF8String("Prokurist"));
		byte[] der = builder.build(signer).getEncoded();

		AttrCertificate cert = new AttrCertificate(der);

		assertEquals(BigInteger.valueOf(99), cert.getSerialNumber());
		assertEquals("Root", cert.getIssuer().getCommonName());
		String printed = cert.print("", false);
		assertTrue(printed.contains("1.3.36.8.3.4 = 25000 EUR"), printed);
		assertTrue(printed.contains("1.3.6.1.4.1.32473.9 = Prokurist"), printed);
		assertTrue(printed.contains("signatureValue = "), printed);
		assertArrayEquals(der, cert.getEncoded());
	}

	@Test
	void printsCommonPkiExtensions() throws Exception {
		// The chamber name, profession text, registration number and naming authority URL must all
		// reach the admission print.
		GeneralName chamber = new GeneralName(new org.bouncycastle.asn1.x500.X500Name("C=DE,O=Rechtsanwaltskammer"));
		ProfessionInfo profession = new ProfessionInfo(null, new DirectoryString[] { new DirectoryString("Rechtsanwalt") },
				null, "RA-12345", null);
		Admissions admissions = new Admissions(null, new NamingAuthority(null, "https://example.org/ra", null),
				new ProfessionInfo[] { profession });
		ASN1Encodable admission = new org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax(chamber, new DERSequence(admissions));
		ProcurationSyntax procuration = new ProcurationSyntax("DE", new DirectoryString("Vollmacht"),
				new GeneralName(new org.bouncycastle.asn1.x500.X500Name("CN=Bob Boss")));
		// Three known ETSI statements print a text label; the unknown OID prints its raw value.
		ASN1Encodable qcStatements = new DERSequence(new ASN1Encodable[] {
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcType, new DERSequence(ETSIQCObjectIdentifiers.id_etsi_qct_esign)),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD),
				new QCStatement(new ASN1ObjectIdentifier("1.3.6.1.4.1.32473.7"), new DERPrintableString("unknown")) });
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] { 1, 2, 3 });
		CertHash certHash = new CertHash(new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1")), hash);
		byte[] der = builder("C=DE,CN=Carol Counsel")
				.addExtension(new ASN1ObjectIdentifier(Asn1ObjectIdentifier.ADMISSION), false, admission)
				.addExtension(new ASN1ObjectIdentifier(Asn1ObjectIdentifier.PROCURATION), false, procuration)
				.addExtension(new ASN1ObjectIdentifier(Asn1ObjectIdentifier.MONETARY_LIMIT), false, new MonetaryLimit("EUR", 5, 4))
				.addExtension(Extension.qCStatements, true, qcStatements)
				.addExtension(new ASN1ObjectIdentifier(Asn1ObjectIdentifier.CERT_HASH), false, certHash)
				.build(signer).getEncoded();
		// Confirms through Bouncy Castle that all five extensions were built before the program's
		// decoder is tested.
		assertEquals(5, new X509CertificateHolder(der).getExtensions().getExtensionOIDs().length);

		PublicKeyCertificate cert = new PublicKeyCertificate(der);

		String admissionText = printedExtension(cert, Asn1ObjectIdentifier.ADMISSION);
		assertTrue(admissionText.contains("Rechtsanwaltskammer"), admissionText);
		assertTrue(admissionText.contains("Rechtsanwalt") && admissionText.contains("RA-12345"), admissionText);
		assertTrue(admissionText.contains("https://example.org/ra"), admissionText);
		String procurationText = printedExtension(cert, Asn1ObjectIdentifier.PROCURATION);
		assertTrue(procurationText.contains("Vollmacht") && procurationText.contains("Bob Boss"), procurationText);
		// 5 × 10⁴ = 50000; with no currency name configured, the code EUR is printed.
		assertEquals("50000 EUR", printedExtension(cert, Asn1ObjectIdentifier.MONETARY_LIMIT));
		java.util.Properties config = new java.util.Properties();
		config.setProperty("curEUR", "Euro");
		// Constructing a SecSigner with curEUR=Euro changes later prints of the already decoded
		// certificate, so this mapping is held outside the SecSigner instance.
		new welroren.secsignersigg.SecSigner(null, config, "folder");
		assertEquals("50000 Euro", printedExtension(cert, Asn1ObjectIdentifier.MONETARY_LIMIT));
		String qcText = printedExtension(cert, Asn1ObjectIdentifier.QC_STATEMENTS);
		assertTrue(qcText.contains("0.4.0.1862.1.1 = Qualified certificate"), qcText);
		assertTrue(qcText.contains("0.4.0.1862.1.6 = Certificate for electronic signatures"), qcText);
		assertTrue(qcText.contains("0.4.0.1862.1.4 = Private key held"), qcText);
		assertTrue(qcText.contains("1.3.6.1.4.1.32473.7 = unknown"), qcText);
		String hashText = printedExtension(cert, Asn1ObjectIdentifier.CERT_HASH);
		assertTrue(hashText.contains(HexUtil.toHexString(hash, ' ')), hashText);
		// The hash appears as bare bytes, without the OCTET STRING tag 04 and length 20 hex (32)
		// in front.
		assertTrue(!hashText.contains("04 20 " + HexUtil.toHexString(hash, ' ')), hashText);
		assertArrayEquals(der, cert.getEncoded());
	}
}
