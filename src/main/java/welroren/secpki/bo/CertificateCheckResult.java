package welroren.secpki.bo;

/**
 * The result of checking a signer's certificate against a trusted list: whether it is qualified,
 * its key in a qualified device, a seal, and where its chain and OCSP answer came from.
 */
public class CertificateCheckResult {
	/**
	 * Boxed so that null can stand for unknown; callers that unbox it in a condition get
	 * NullPointerException when it is null.
	 */
	private final Boolean qualified;
	private final boolean privKeyInQualifiedSignatureCreationDevice;
	private final boolean seal;
	private final boolean visibleContentChanged;
	private final boolean eidasTrustedListUsed;
	private final boolean ocspRespFromSigUsed;
	private final boolean certChainFoundInSig;

	/**
	 * Six booleans follow one another by position, so swapped arguments still compile; all values
	 * are fixed here for the object's life.
	 */
	public CertificateCheckResult(Boolean qualified, boolean privKeyInQualifiedSignatureCreationDevice, boolean seal, boolean visibleContentChanged,
			boolean eidasTrustedListUsed, boolean ocspRespFromSigUsed, boolean certChainFoundInSig) {
		this.qualified = qualified;
		this.privKeyInQualifiedSignatureCreationDevice = privKeyInQualifiedSignatureCreationDevice;
		this.seal = seal;
		this.visibleContentChanged = visibleContentChanged;
		this.eidasTrustedListUsed = eidasTrustedListUsed;
		this.ocspRespFromSigUsed = ocspRespFromSigUsed;
		this.certChainFoundInSig = certChainFoundInSig;
	}

	/** @return whether the certificate is qualified, or null when unknown. */
	public Boolean isQualified() {
		return qualified;
	}

	public boolean isPrivKeyInQualifiedSignatureCreationDevice() {
		return privKeyInQualifiedSignatureCreationDevice;
	}

	public boolean isSeal() {
		return seal;
	}

	public boolean isVisibleContentChanged() {
		return visibleContentChanged;
	}

	public boolean isEidasTrustedListUsed() {
		return eidasTrustedListUsed;
	}

	public boolean isOcspRespFromSigUsed() {
		return ocspRespFromSigUsed;
	}

	public boolean isCertChainFoundInSig() {
		return certChainFoundInSig;
	}
}
