/*
 * Stand-in for an OCSP responder (RFC 6960) for tests and runs by hand: answers OCSP requests
 * (HTTP POST, application/ocsp-request) on 127.0.0.1 for the certificates of one CA, the test CA
 * that stubs/make-test-keys.sh makes, and signs its answers with the CA's key (Bouncy Castle's
 * generators). The serials it is told are revoked are "revoked", the CA's other certificates
 * "good", and the certificates of other issuers "unknown".
 *
 *   java -cp 'target/SecSigner.jar:target/lib/*' stubs/OcspResponder.java <port> <ca.p12> <password> [revoked serial (hex),...]
 *
 * It prints "ready" and serves until it is stopped. SecSigner asks it when secsigner.properties says
 * ocspResponderUrl=http://127.0.0.1:<port>/
 */

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpServer;

public class OcspResponder {
	public static void main(String[] args) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			store.load(in, args[2].toCharArray());
		}
		String alias = store.aliases().nextElement();
		PrivateKey key = (PrivateKey) store.getKey(alias, args[2].toCharArray());
		X509CertificateHolder ca = new JcaX509CertificateHolder((X509Certificate) store.getCertificate(alias));
		Set<BigInteger> revoked = new HashSet<>();
		if (args.length > 3)
			for (String serial : args[3].split(","))
				if (!serial.isBlank())
					revoked.add(new BigInteger(serial.trim(), 16));
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key);

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			byte[] answer;
			try (InputStream in = exchange.getRequestBody()) {
				// The request is read only from the body; RFC 6960 also allows a GET with the
				// request in the URL, which here fails to parse and gets malformedRequest.
				OCSPReq request = new OCSPReq(in.readAllBytes());
				BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
				Date now = new Date();
				for (Req one : request.getRequestList()) {
					CertificateID id = one.getCertID();
					CertificateStatus status = !id.matchesIssuer(ca, digests) ? new UnknownStatus()
							: revoked.contains(id.getSerialNumber()) ? new RevokedStatus(new Date(now.getTime() - 3600000), CRLReason.keyCompromise) : CertificateStatus.GOOD;
					builder.addResponse(id, status, now, new Date(now.getTime() + 86400000L));
				}
				answer = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(signer, new X509CertificateHolder[] { ca }, now)).getEncoded();
			} catch (Exception e) {
				try {
					answer = new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
				} catch (Exception f) {
					throw new java.io.IOException(f);
				}
			}
			exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		System.out.println("ready");
	}
}
