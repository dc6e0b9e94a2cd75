package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secsignerext.Log;
import welroren.secsignerext.RevocationCache;

/**
 * Fragt einen OCSP-Responder (RFC 6960) ueber HTTP nach dem Status eines Zertifikats: den, den die
 * Konfiguration nennt (ocspResponderUrl), sonst den aus der Authority Information Access des
 * Zertifikats. Die Antworten kommen in den RevocationCache; die Pruefung der Antwort (Signatur,
 * Status) ist Sache des Pruefers.
 */
public class OcspClient {
	private final String responderUrl;
	private final X509Certificate[] issuers;
	private final RevocationCache cache;

	/**
	 * @param config die Konfiguration
	 * @param issuers die Zertifikate, unter denen der Aussteller eines gefragten Zertifikats
	 *            gesucht wird (z.B. die vertrauten CA-Zertifikate)
	 * @param cache der Speicher der Antworten
	 */
	public OcspClient(Properties config, X509Certificate[] issuers, RevocationCache cache) {
		// A blank or missing setting counts as unset, so the responder named in the certificate is
		// used instead.
		this.responderUrl = config.getProperty("ocspResponderUrl", "").trim();
		this.issuers = issuers;
		this.cache = cache;
	}

	/**
	 * @param encodedCert das Zertifikat (DER)
	 * @return die neueste Antwort (DER) im Cache, nachdem der Responder gefragt wurde; oder null,
	 *         wenn kein Responder oder Aussteller bekannt ist oder der Responder nicht erfolgreich
	 *         antwortet.
	 */
	public byte[] getOcspResponse(byte[] encodedCert) {
		try {
			X509CertificateHolder cert = new X509CertificateHolder(encodedCert);
			String url = responderUrl.isEmpty() ? responderFromCertificate(cert) : responderUrl;
			X509CertificateHolder issuer = findIssuer(cert);
			if (null == url || null == issuer) {
				Log.warn("No OCSP responder or issuer known for " + cert.getSubject() + ".");
				return null;
			}
			// The request names the certificate by SHA-1 hashes of the issuer's name and key plus
			// its serial number, which is why the issuer certificate is needed.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), issuer, cert.getSerialNumber());
			byte[] answer = post(url, "application/ocsp-request", new OCSPReqBuilder().addRequest(id).build().getEncoded());
			int status = new OCSPResp(answer).getStatus();
			// A status other than successful (for example tryLater) is logged and never cached.
			if (OCSPResp.SUCCESSFUL != status) {
				Log.warn("The OCSP responder " + url + " answers with status " + status + ".");
				return null;
			}
			cache.addOcspResponse(encodedCert, answer);
			// The result is read back from the cache, which per this method's contract gives its
			// newest response.
			return cache.getOcspResponse(encodedCert);
		} catch (Exception e) {
			Log.warn("No OCSP response: " + e);
			return null;
		}
	}

	/**
	 * @return die Adresse des OCSP-Responders aus der Authority Information Access, oder null.
	 */
	private static String responderFromCertificate(X509CertificateHolder cert) {
		AuthorityInformationAccess access = AuthorityInformationAccess.fromExtensions(cert.getExtensions());
		if (null != access)
			for (AccessDescription description : access.getAccessDescriptions())
				if (AccessDescription.id_ad_ocsp.equals(description.getAccessMethod()) && description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier)
					return description.getAccessLocation().getName().toString();
		return null;
	}

	private X509CertificateHolder findIssuer(X509CertificateHolder cert) throws Exception {
		for (X509Certificate issuer : issuers) {
			JcaX509CertificateHolder holder = new JcaX509CertificateHolder(issuer);
			// Issuers are matched by subject name alone, and the first match in the array wins.
			if (holder.getSubject().equals(cert.getIssuer()))
				return holder;
		}
		return null;
	}

	/**
	 * Schickt die Anfrage per HTTP POST und gibt die Antwort zurueck (auch fuer den
	 * TimeStampClient).
	 */
	static byte[] post(String url, String contentType, byte[] request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts are in milliseconds: 15 seconds to connect and 30 to read, so a silent
		// responder cannot block without end.
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(request);
		}
		// Any status other than 200 becomes an IOException, so callers only receive bodies of
		// successful requests.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
