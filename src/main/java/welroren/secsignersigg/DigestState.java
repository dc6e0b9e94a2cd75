package welroren.secsignersigg;

/**
 * Die Daten eines Dokuments und, sobald berechnet, ihr Hashwert.
 */
public class DigestState {
	private final byte[] data;
	private byte[] digest;

	/**
	 * The array is kept as passed, not copied; the digest stays null until setDigest is called.
	 */
	public DigestState(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public byte[] getDigest() {
		return digest;
	}

	public void setDigest(byte[] digest) {
		this.digest = digest;
	}
}
