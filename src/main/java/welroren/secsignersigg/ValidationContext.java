package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Was eine Pruefung braucht: die Vertrauensanker, die die Konfiguration nennt (trustAnchors:
 * Zertifikatsdateien, relativ zum Programmordner), einen Kettenpruefer, der die Zertifikate der
 * Signaturen sammelt, und den Sperrpruefer. Eine Datenbank gibt es nicht: die Verbindung ist null.
 */
public class ValidationContext {
	private final Set<TrustAnchor> anchors;
	private final CertChainValidator chainValidator;

	public ValidationContext(Set<TrustAnchor> anchors) {
		this.anchors = anchors;
		// There is one validator for the whole context. getChainValidator hands out this same
		// instance, so the certificates it collects are shared.
		chainValidator = new CertChainValidator(anchors);
	}

	/** @return die Zertifikate der Vertrauensanker. */
	public X509Certificate[] getTrustAnchors() {
		// Returns a new array on each call, in the set's order, which is unspecified.
		return anchors.stream().map(TrustAnchor::getTrustedCert).toArray(X509Certificate[]::new);
	}

	/**
	 * @return der Kontext mit den Vertrauensankern, die der Schluessel trustAnchors nennt.
	 * @throws SecSignerException wenn eine Datei kein Zertifikat ist.
	 */
	public static ValidationContext fromConfig(Properties config, String programFolder) throws SecSignerException {
		Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
		// Names are split on ';' or ','. A missing key gives an empty context, not an error.
		for (String name : config.getProperty("trustAnchors", "").split("[;,]")) {
			if (name.isBlank())
				continue;
			File file = new File(name.trim());
			// Relative names resolve against programFolder. With no folder, they stay relative to
			// the working directory.
			if (!file.isAbsolute() && null != programFolder)
				file = new File(programFolder, name.trim());
			try (InputStream in = new FileInputStream(file)) {
				// The anchor has no name constraints. The first unreadable file aborts the whole
				// load.
				anchors.add(new TrustAnchor((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in), null));
			} catch (IOException | CertificateException e) {
				throw new SecSignerException("Cannot read the trust anchor " + file + ": " + e.getMessage());
			}
		}
		return new ValidationContext(anchors);
	}

	/** @return der Kettenpruefer dieses Kontexts; Laufzeit und Verbindung spielen keine Rolle. */
	public CertChainValidator getChainValidator(Long lifeTime, Connection conn) {
		// lifeTime and conn are ignored, and every caller gets the same instance.
		return chainValidator;
	}

	/** Eine zweite Kettenpruefung ohne Testzertifikat-Merkmal gibt es nicht: der Pruefer kennt keines. */
	public boolean isRevalidationEnabled() {
		return false;
	}

	public boolean isRevalidationPossible() {
		return false;
	}

	public RevocationChecker getRevocationChecker(Connection conn) {
		return new RevocationChecker();
	}
}
