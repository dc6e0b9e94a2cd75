package welroren.secsignersigg;

/**
 * Die Merkmale neben dem Diensttyp eines {@link TrustStore}-Eintrags.
 */
public class CertificateFlags {
	/** Nur die OCSP-Antwort aus der Signatur wird herangezogen. */
	public static final int OCSP_RESP_FROM_SIG_USED = 0x100;
	/** Die Zertifikatskette steht in der Signatur. */
	public static final int CERT_CHAIN_FOUND_IN_SIG = 0x200;

	/**
	 * The flags are bits within the service type. For example, 0x301 has both flags set.
	 */
	public static boolean isOcspRespFromSigUsed(int serviceType) {
		return (serviceType & OCSP_RESP_FROM_SIG_USED) != 0;
	}

	public static boolean isCertChainFoundInSig(int serviceType) {
		return (serviceType & CERT_CHAIN_FOUND_IN_SIG) != 0;
	}
}
