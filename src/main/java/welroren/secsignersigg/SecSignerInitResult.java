package welroren.secsignersigg;

/**
 * Die Zertifikate der Karte nach ihrer Initialisierung: Signatur-, Authentisierungs- und
 * Verschluesselungszertifikat, DER-kodiert, jeweils null, wenn die Karte keines hat.
 */
public class SecSignerInitResult {
	private final byte[] sigCert;
	private final byte[] authCert;
	private final byte[] decryptCert;

	/**
	 * The arrays are stored and returned as given, without copying, so a caller's later changes
	 * show up here.
	 */
	public SecSignerInitResult(byte[] sigCert, byte[] authCert, byte[] decryptCert) {
		this.sigCert = sigCert;
		this.authCert = authCert;
		this.decryptCert = decryptCert;
	}

	public byte[] getSigCert() {
		return sigCert;
	}

	public byte[] getAuthCert() {
		return authCert;
	}

	public byte[] getDecryptCert() {
		return decryptCert;
	}
}
