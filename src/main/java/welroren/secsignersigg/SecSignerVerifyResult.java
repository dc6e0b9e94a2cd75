package welroren.secsignersigg;

/**
 * Das Ergebnis einer Pruefung: der Statuscode, z.B. 1 Signatur gueltig, 2 Signatur ungueltig,
 * 4 Zertifikat gueltig, 5 Zertifikat ungueltig, -1 und -2 Fehler.
 */
public class SecSignerVerifyResult {
	private final int status;

	/**
	 * Any int is accepted; the listed codes are not checked.
	 */
	public SecSignerVerifyResult(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
