/*
 * Runs OcspResponder.java as a separate process on a free local port and queries it through
 * OcspClient twice. The first query asks about the signer's certificate at the address configured
 * in ocspResponderUrl. The second asks about a certificate whose serial the responder lists as
 * revoked, with no configured address, so the client must use the address in the certificate's
 * authority information access extension. Both answers must be stored in the RevocationCache under
 * the certificate's encoding, and once the process has stopped the same query returns null.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welroren.secsignerext.RevocationCache;

/**
 * Asks the stand-in OCSP responder (stubs/OcspResponder.java) through OcspClient, once at the
 * configured address and once at the one in the certificate's authority information access.
 */
class OcspClientTest {
	@TempDir
	Path folder;

	/**
	 * Reads only the first single response. BouncyCastle reports a good certificate as a null
	 * status and a revoked one as RevokedStatus.
	 */
	private static Object status(byte[] response) throws Exception {
		return ((BasicOCSPResp) new OCSPResp(response).getResponseObject()).getResponses()[0].getCertStatus();
	}

	@Test
	void goodAndRevokedAnswersOfTheResponderReachTheCache() throws Exception {
		SigningFixture keys = new SigningFixture();
		int port = SigningFixture.freePort();
		String url = "http://127.0.0.1:" + port + "/";
		// Serial 4711, issuer "CN=Test CA", signed below with caKeys, and valid for 86400000 ms,
		// which is one day from now.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.valueOf(4711), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				new X500Name("CN=Gesperrt"), keys.receiverKeys.getPublic());
		// The responder's address appears only in this non-critical authority information access
		// entry, which is what the second query relies on.
		builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url)));
		X509Certificate revoked = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.caKeys.getPrivate())));
		// The arguments are the port, the CA key store, its PIN and a comma-separated list of
		// hexadecimal serials, which includes 4711 written as "1267".
		Process responder = SigningFixture.startStandIn("OcspResponder.java", String.valueOf(port), keys.writeCaKeyStore(folder).toString(), SigningFixture.PIN, "12ab," + BigInteger.valueOf(4711).toString(16));
		try {
			RevocationCache cache = new RevocationCache();
			X509Certificate[] issuers = { keys.caCert };
			// The issuer array holds only caCert, which issued both certificates queried.
			byte[] good = new OcspClient(config(url), issuers, cache).getOcspResponse(keys.signerCert.getEncoded());
			assertNull(status(good), "good");
			assertArrayEquals(good, cache.getOcspResponse(keys.signerCert.getEncoded()));

			// The Properties are empty, so the address can only come from the certificate itself.
			byte[] bad = new OcspClient(new Properties(), issuers, cache).getOcspResponse(revoked.getEncoded());
			assertInstanceOf(RevokedStatus.class, status(bad));
			assertArrayEquals(bad, cache.getOcspResponse(revoked.getEncoded()));
		} finally {
			// The process is destroyed and waited for, so the responder is down before the last
			// query.
			responder.destroy();
			responder.waitFor();
		}
		// A new, empty cache prevents an earlier answer from being returned, so null can only mean
		// the responder could not be reached.
		assertNull(new OcspClient(config(url), new X509Certificate[] { keys.caCert }, new RevocationCache()).getOcspResponse(keys.signerCert.getEncoded()), "responder down");
	}

	private static Properties config(String url) {
		Properties config = new Properties();
		config.setProperty("ocspResponderUrl", url);
		return config;
	}
}
