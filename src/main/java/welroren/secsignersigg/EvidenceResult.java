package welroren.secsignersigg;

import java.util.Date;

/**
 * Das Ergebnis der Pruefung eines Evidence Records: gueltig mit dem Archivzeitpunkt, oder der
 * Fehler.
 */
public class EvidenceResult {
	private final boolean valid;
	private final Date archiveTime;
	private final String errorMessage;

	/**
	 * A valid result carries the archive time and a null message; an invalid one carries null and
	 * the message.
	 */
	public EvidenceResult(boolean valid, Date archiveTime, String errorMessage) {
		this.valid = valid;
		this.archiveTime = archiveTime;
		this.errorMessage = errorMessage;
	}

	public boolean isValid() {
		return valid;
	}

	public Date getArchiveTime() {
		return archiveTime;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
