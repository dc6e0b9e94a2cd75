package welroren.secsignersigg;

import java.util.Properties;

/**
 * Die Einstellungen einer Signatur-Sequenz, aus der Konfiguration des SecSigners gelesen
 * (Schluessel siehe secsigner.properties), und ob die Sequenz prueft statt signiert.
 */
public class SignatureConfig {
	private final boolean streamInput;
	private final boolean pdfAnnotationDialog;
	private final boolean directSign;
	private final boolean verifyMode;
	private final String timeStampUrl;
	private final Properties config;

	/**
	 * @param config die Konfiguration; mit getProperty gelesen, da ihre Werte Vorgaben sein koennen
	 * @param verifyMode ob die Sequenz Signaturen prueft
	 */
	public SignatureConfig(Properties config, boolean verifyMode) {
		// A missing key reads as false. parseBoolean ignores case and treats anything except
		// "true" as false, so " TRUE " counts once trimmed.
		streamInput = Boolean.parseBoolean(config.getProperty("streamInput", "false").trim());
		pdfAnnotationDialog = Boolean.parseBoolean(config.getProperty("pdfAnnotationDialog", "false").trim());
		directSign = Boolean.parseBoolean(config.getProperty("directSign", "false").trim());
		this.verifyMode = verifyMode;
		// A missing key gives the empty string, which getTimeStampUrl turns into null.
		timeStampUrl = config.getProperty("timeStampUrl", "").trim();
		this.config = config;
	}

	/**
	 * @return die Konfiguration selbst, z.B. fuer die Einstellungen des Konnektors, die der
	 *         ConnectorConfigDialog aendert.
	 */
	public Properties getConfig() {
		// This returns the same object, so changes made through it reach every reader of this
		// config.
		return config;
	}

	/** @return ob Dokumente aus Dateien als Datenstrom statt als Bytes gelesen werden. */
	public boolean isStreamInput() {
		return streamInput;
	}

	public boolean isVerifyMode() {
		return verifyMode;
	}

	/** @return ob vor einer PDF-Signatur die Seite fuer ihr sichtbares Feld kommt. */
	public boolean isPdfAnnotationDialog() {
		return pdfAnnotationDialog;
	}

	/** @return ob die Sequenz, wenn die Karte bereit ist, gleich mit der Signierseite beginnt. */
	public boolean isDirectSign() {
		return directSign;
	}

	/** @return die Adresse des Zeitstempeldienstes (RFC 3161), oder null, wenn keiner eingerichtet ist. */
	public String getTimeStampUrl() {
		return timeStampUrl.isEmpty() ? null : timeStampUrl;
	}

	/** @return die eIDAS-Identitaet; diese Version kennt keine (null). */
	public String getEidasIdentity() {
		return null;
	}

	/** @return der eIDAS-Anbieter; diese Version kennt keinen (null). */
	public String getEidasProvider() {
		return null;
	}
}
