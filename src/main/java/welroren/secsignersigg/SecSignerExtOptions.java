package welroren.secsignersigg;

import java.util.Properties;

/**
 * Weitere Optionen des SecSigners, aus seiner Konfiguration gelesen (Schluessel und Vorgaben
 * siehe secsigner.properties).
 */
public class SecSignerExtOptions {
	private final String encryptedFileNameExtensionPreset;
	private final boolean allowEmptyDocuments;
	private final boolean plainDataPosted;

	/**
	 * @param config the configuration; read with getProperty, because its values may be
	 *            defaults of the Properties object
	 */
	public SecSignerExtOptions(Properties config) {
		// Spaces around the value are dropped; a key present with a blank value gives an empty
		// extension, not ".p7m".
		encryptedFileNameExtensionPreset = config.getProperty("encryptedFileNameExtensionPreset", ".p7m").trim();
		// parseBoolean gives true only for "true" in any letter case; any other text, a typo
		// included, means false.
		allowEmptyDocuments = Boolean.parseBoolean(config.getProperty("allowEmptyDocuments", "false").trim());
		plainDataPosted = Boolean.parseBoolean(config.getProperty("plainDataPosted", "false").trim());
	}

	/**
	 * @return the extension appended to the name of an encrypted file, e.g. ".p7m".
	 */
	public String getEncryptedFileNameExtensionPreset() {
		return encryptedFileNameExtensionPreset;
	}

	/**
	 * @return whether a result without signature may be posted (encryption only).
	 */
	public boolean allowEmptyDocuments() {
		return allowEmptyDocuments;
	}

	/**
	 * @return whether the verifier posts the plain document instead of the signed data.
	 */
	public boolean isPlainDataPosted() {
		return plainDataPosted;
	}
}
