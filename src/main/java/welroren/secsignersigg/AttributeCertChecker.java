package welroren.secsignersigg;

/**
 * Eine andere Statusquelle als OCSP fuer ein Zertifikat (DER); null, wenn sie keinen Status kennt.
 */
public interface AttributeCertChecker {
	/**
	 * A null result means this source knows no status, not that the certificate is valid.
	 */
	AttributeCertStatus check(byte[] encodedCert);
}
