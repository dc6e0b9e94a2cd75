package welroren.secsignersigg;

import java.util.Date;

/**
 * Der Status eines Zertifikats aus einem {@link AttributeCertChecker}.
 */
public interface AttributeCertStatus {
	/** @return das Sperrdatum, oder null fuer ein nicht gesperrtes Zertifikat. */
	Date getRevocationDate();

	/** @return der Status als Text. */
	String getStatus();
}
