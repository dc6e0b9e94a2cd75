/*
 * Immutable result of one signer's chain check. Every value is set once in the constructor and
 * only read back afterwards.
 */
package welroren.secsignersigg;

import welroren.secsignerext.CertificateBase;

/**
 * Das Ergebnis der Kettenpruefung eines Unterzeichners.
 */
public class ChainResult {
	private final boolean keyUsageOk;
	private final boolean fetchCaCert;
	private final int chainStatus;
	private final boolean onlyOcspRespFromSigUsed;
	private final boolean certChainFoundInSig;
	/**
	 * Stored and returned as given, without a copy, so the caller and this object share the array.
	 */
	private final CertificateBase[] certificateChain;
	/**
	 * An Integer, so it may be null, unlike the primitive flags.
	 */
	private final Integer serviceType;

	public ChainResult(boolean keyUsageOk, boolean fetchCaCert, int chainStatus, boolean onlyOcspRespFromSigUsed, boolean certChainFoundInSig, CertificateBase[] certificateChain, Integer serviceType) {
		this.keyUsageOk = keyUsageOk;
		this.fetchCaCert = fetchCaCert;
		this.chainStatus = chainStatus;
		this.onlyOcspRespFromSigUsed = onlyOcspRespFromSigUsed;
		this.certChainFoundInSig = certChainFoundInSig;
		this.certificateChain = certificateChain;
		this.serviceType = serviceType;
	}

	public boolean isKeyUsageOk() {
		return keyUsageOk;
	}

	public boolean isFetchCaCert() {
		return fetchCaCert;
	}

	/** @return 1, wenn die Kette zu einem Vertrauensanker fuehrt. */
	public int getChainStatus() {
		return chainStatus;
	}

	public boolean isOnlyOcspRespFromSigUsed() {
		return onlyOcspRespFromSigUsed;
	}

	public boolean isCertChainFoundInSig() {
		return certChainFoundInSig;
	}

	/** @return die Kette, beginnend mit dem Zertifikat des Unterzeichners. */
	public CertificateBase[] getCertificateChain() {
		return certificateChain;
	}

	public Integer getServiceType() {
		return serviceType;
	}
}
