/*
 * Feeds a RevocationCache OCSP responses and CRLs that Bouncy Castle builds and signs with one
 * throwaway CA key. What the cache decided is read from the log lines captured on the "welroren"
 * logger. For the same key or issuer, a newer entry replaces the held one and an older one is
 * ignored, with a message naming both times. An entry under another key or issuer logs nothing.
 * Bad OCSP bytes must throw ParseException and leave the held response in place.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Gives the revocation cache OCSP responses and CRLs made by Bouncy Castle. What it keeps is seen
 * in the log lines that compare a new entry with the one it holds.
 */
class RevocationCacheTest {
	private static final X500Name CA = new X500Name("C=DE,O=Test CA,CN=Root");
	/**
	 * The times are one hour apart: T0 is an hour before T1, T2 an hour after it and T3 two hours
	 * after, so T0 < T1 < T2 < T3.
	 */
	private static final Date T1 = new Date(1700000000000L);
	private static final Date T2 = new Date(1700003600000L);
	private static final Date T3 = new Date(1700007200000L);
	private static final Date T0 = new Date(1699996400000L);
	private static ContentSigner signer;
	private static X509CertificateHolder caCert;

	/**
	 * Runs once before the tests; the self-signed CA certificate is valid from T0 to T3, and its
	 * key signs every response and CRL.
	 */
	@BeforeAll
	static void makeCa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		java.security.KeyPair keys = generator.generateKeyPair();
		signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
		caCert = new X509v3CertificateBuilder(CA, BigInteger.ONE, T0, T3, CA,
				SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded())).build(signer);
	}

	/**
	 * Builds a successful OCSP response that reports GOOD for serial 42 under the CA, identified
	 * by SHA-1 hashes and signed by the CA with its certificate included; only producedAt varies
	 * between calls.
	 */
	private static byte[] ocsp(Date producedAt) throws Exception {
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				caCert, BigInteger.valueOf(42));
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(CA));
		builder.addResponse(id, CertificateStatus.GOOD);
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(signer, new X509CertificateHolder[] { caCert }, producedAt)).getEncoded();
	}

	private static CertRevocationList crl(X500Name issuer, Date thisUpdate) throws Exception {
		// The CRL has no entries; it is encoded by Bouncy Castle and read back through the
		// program's own DER decoder, because addCrl takes the program's CertRevocationList.
		byte[] der = new X509v2CRLBuilder(issuer, thisUpdate).build(signer).getEncoded();
		return new CertRevocationList((Asn1Sequence) DerDecoder.decodeBytes(der));
	}

	/** Runs the call and returns what it logged. */
	private static String logged(Executable call) throws Throwable {
		Vector<String> lines = new Vector<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Keeps only the raw message of each record, without formatting any parameters
				// into it.
				lines.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// A handler added to the "welroren" logger also sees records from loggers named below it,
		// through the parent handler forwarding of java.util.logging.
		Logger.getLogger("welroren").addHandler(handler);
		try {
			call.execute();
		} finally {
			// Removing the handler in finally keeps a failed call from leaving it attached to the
			// shared logger for later tests.
			Logger.getLogger("welroren").removeHandler(handler);
		}
		return String.join("\n", lines);
	}

	@Test
	void keepsNewestOcspResponsePerKey() throws Throwable {
		RevocationCache cache = new RevocationCache();
		byte[] key = { 1, 2, 3 };
		byte[] first = ocsp(T1);
		byte[] newer = ocsp(T2);
		byte[] older = ocsp(T0);
		// The first response for a key is simply stored, so nothing is logged.
		assertEquals("", logged(() -> cache.addOcspResponse(key, first)));

		String log = logged(() -> cache.addOcspResponse(key, newer));
		assertTrue(log.contains("produced at " + T2 + " replaces the previous OCSP response produced at " + T1), log);
		// The message also names the certificate serial, 42, taken from the response's
		// CertificateID.
		assertTrue(log.contains("SN=42"), log);
		log = logged(() -> cache.addOcspResponse(key, older));
		assertTrue(log.contains("Ignoring the supplied OCSP response produced at " + T0
				+ " since we already have an OCSP response produced at " + T2), log);
		// another key is not compared with this one
		assertEquals("", logged(() -> cache.addOcspResponse(new byte[] { 4 }, older)));

		// unreadable, and unsuccessful without a response: refused for a held key
		byte[] unauthorized = new OCSPRespBuilder().build(OCSPRespBuilder.UNAUTHORIZED, null).getEncoded();
		for (byte[] bad : List.of(new byte[] { 0x30, 0x03, 0x0A, 0x01, 0x00 }, unauthorized, "kaputt".getBytes())) {
			assertThrows(ParseException.class, () -> cache.addOcspResponse(key, bad));
		}
		// The three refused inputs left the T2 response in place, so the T3 response replaces T2.
		log = logged(() -> cache.addOcspResponse(key, ocsp(T3)));
		assertTrue(log.contains("replaces the previous OCSP response produced at " + T2), log);

		// Parses the same bytes directly: producedAt is T2, and the single response's CertId has
		// serial 42 and the SHA-1 algorithm 1.3.14.3.2.26.
		OcspResponse response = new OcspResponse(newer);
		assertEquals(T2, response.getProducedAt());
		CertId certId = response.getResponses()[0].getCertId();
		assertEquals(BigInteger.valueOf(42), certId.getSerialNumber());
		assertTrue(certId.getHashAlgorithm().getAlgorithm().matches("1.3.14.3.2.26"));
	}

	@Test
	void keepsNewestCrlPerIssuer() throws Throwable {
		RevocationCache cache = new RevocationCache();
		// CRLs are keyed by the DER encoding of the issuer name.
		byte[] issuer = CA.getEncoded();
		cache.addCrl(issuer, crl(CA, T1));

		String log = logged(() -> cache.addCrl(issuer, crl(CA, T2)));
		assertTrue(log.contains("CRL having this update " + T2 + " replaces the previous CRL having this update " + T1), log);
		log = logged(() -> cache.addCrl(issuer, crl(CA, T0)));
		assertTrue(log.contains("Ignoring the supplied CRL having this update " + T0
				+ " since we already have a CRL having this update " + T2), log);
		X500Name other = new X500Name("CN=Other CA");
		// A CRL from another issuer is not compared with the Root CA's, although it is older than
		// T2, and so it logs nothing.
		assertEquals("", logged(() -> cache.addCrl(other.getEncoded(), crl(other, T0))));
	}
}
