/*
 * Builds a PKIX certification path with the JDK builder from a signer certificate to one of the
 * configured trust anchors. The certificates collected through addCertificates serve as the pool
 * of intermediates. validate writes the path and its anchor into chainOut and appends report and
 * chain text lines. validateAttributeCertificate first looks among the collected certificates for
 * an issuer that verifies the attribute certificate, then checks that issuer with validate. Both
 * methods return 1 on success and 0 on failure instead of throwing.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import welroren.secsignerext.AttrCertificate;
import welroren.secsignerext.MessageResources;

/**
 * Prueft Zertifikatsketten nach PKIX (JDK) bis zu den Vertrauensankern der Konfiguration; die
 * Sperrung prueft der {@link RevocationChecker} gesondert.
 */
public class CertChainValidator {
	/**
	 * Kept by reference. An empty set makes every validate call fail with a report entry rather
	 * than an exception.
	 */
	private final Set<TrustAnchor> anchors;
	/** Die Zertifikate aus den Signaturen, aus denen sich Ketten bilden lassen. */
	private final List<X509Certificate> known = new ArrayList<X509Certificate>();
	private final TrustStore trustStore = new TrustStore();

	public CertChainValidator(Set<TrustAnchor> anchors) {
		this.anchors = anchors;
	}

	/**
	 * A null array is ignored and duplicates are not filtered. Certificates must be added before
	 * validate is called, because each call builds its pool from known at that moment.
	 */
	public void addCertificates(SignerCertificate[] certificates) {
		if (null != certificates)
			for (SignerCertificate certificate : certificates)
				known.add(certificate.getX509Certificate());
	}

	public TrustStore getTrustStore() {
		return trustStore;
	}

	/**
	 * Bildet die Kette des Zertifikats zu einem Vertrauensanker, gueltig zur Zeit date.
	 *
	 * @param chainOut erhaelt die Kette, beginnend mit dem Zertifikat, bis zum Anker
	 * @return 1, wenn die Kette gueltig ist, sonst 0.
	 */
	public int validate(SignerCertificate certificate, Date date, Vector<String> chainText, Vector<String> warnings, Vector chainOut, Vector<VerificationMessage> report,
			boolean requireValidCa, boolean requireQc, boolean resignAux, Boolean acceptedAsTest, boolean suppressMissingCa) {
		try {
			// Checked here because PKIXBuilderParameters rejects an empty anchor set with its own
			// exception. Throwing first sends the case through the catch below with a localized
			// text.
			if (anchors.isEmpty())
				throw new GeneralSecurityException(MessageResources.getText(10090300));
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(certificate.getX509Certificate());
			PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, target);
			// Revocation is checked separately. With revocation enabled, the builder would need
			// CRL or OCSP data to succeed.
			parameters.setRevocationEnabled(false);
			// A null date checks validity at the current time.
			parameters.setDate(null == date ? new Date() : date);
			// The copy keeps the target out of known for later calls. Adding the target lets the
			// selector find it in the store.
			List<X509Certificate> pool = new ArrayList<X509Certificate>(known);
			pool.add(certificate.getX509Certificate());
			parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
			PKIXCertPathBuilderResult path = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(parameters);
			// The built path starts at the target and excludes the anchor, so the anchor
			// certificate is appended separately. For a signer under one intermediate CA, chainOut
			// gains three entries: signer, intermediate, root.
			for (Certificate element : path.getCertPath().getCertificates())
				chainOut.add(new SignerCertificate(element.getEncoded()));
			chainOut.add(new SignerCertificate(path.getTrustAnchor().getTrustedCert().getEncoded()));
			// Iterates all of chainOut, so entries the caller put there before this call are
			// reported as well.
			for (Object element : chainOut)
				report.add(new VerificationMessage(1000, ((SignerCertificate) element).getCertificateInfo().getDescription(true)));
			report.add(new VerificationMessage(4003));
			chainText.add(MessageResources.getText(60004003));
			return 1;
		} catch (GeneralSecurityException | ParseException e) {
			report.add(new VerificationMessage(1000, certificate.getCertificateInfo().getDescription(true)));
			report.add(new VerificationMessage(6022, e.getMessage()));
			warnings.add(MessageResources.getText(10090301) + " " + e.getMessage());
			return 0;
		}
	}

	/**
	 * Prueft die Signatur eines Attributzertifikats mit dem Zertifikat seines Ausstellers und
	 * seine Gueltigkeit zur Zeit date.
	 *
	 * @param caCertsOut erhaelt das Attributzertifikat und die Kette seines Ausstellers
	 * @return 1, wenn es gueltig ist, sonst 0.
	 */
	public int validateAttributeCertificate(AttrCertificate certificate, Date date, Vector messages, Vector paragraphs, Vector caCertsOut, Vector report,
			boolean requireValidCa, boolean requireQc, boolean resignAux, boolean suppressMissingCa) {
		try {
			X509AttributeCertificateHolder holder = new X509AttributeCertificateHolder(certificate.getEncoded());
			// The issuer is the first collected certificate that passes all three checks: its
			// subject equals the first issuer name, it verifies the signature, and the attribute
			// certificate is valid at date (now if null).
			for (X509Certificate issuer : known)
				if (new X509CertificateHolder(issuer.getEncoded()).getSubject().equals(holder.getIssuer().getNames()[0])
						&& holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer)) && holder.isValidOn(null == date ? new Date() : date)) {
					// The attribute certificate goes in first, and validate then appends the
					// issuer's path and anchor behind it.
					caCertsOut.add(certificate);
					Vector<String> ignored = new Vector<String>();
					// The issuer check's chain text and warnings are discarded. Only report and
					// the return value carry the outcome.
					return validate(new SignerCertificate(issuer.getEncoded()), date, ignored, ignored, caCertsOut, report, requireValidCa, requireQc, resignAux, null, suppressMissingCa);
				}
			// Reached only when no collected certificate passes the checks.
			report.add(new VerificationMessage(6022, MessageResources.getText(10090302)));
		} catch (IOException | GeneralSecurityException | ParseException | org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.cert.CertException e) {
			report.add(new VerificationMessage(6022, e.getMessage()));
		}
		return 0;
	}
}
