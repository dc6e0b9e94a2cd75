package welroren.secsignersigg;

import java.awt.Window;
import java.util.Properties;

import welroren.secsignerext.Version;

/**
 * Der SecSigner: signiert und prueft die Eintraege, die ihm die Programme (SOAP-Server,
 * Web-Start-Programme, Adapter) uebergeben.
 */
public class SecSigner {
	/** The window that the signer's dialogs belong to, or null. */
	private final Window parent;
	/** The configuration; read with getProperty, since its values may be defaults. */
	private final Properties config;
	/** The program folder, which holds SecSigner.jar. */
	private final String programFolder;

	/**
	 * @param parent the window that the dialogs belong to, or null
	 * @param config the configuration
	 * @param programFolder the program folder
	 * @throws SecSignerException if the signer cannot be set up from the configuration.
	 */
	public SecSigner(Window parent, Properties config, String programFolder) throws SecSignerException {
		this.parent = parent;
		this.config = config;
		this.programFolder = programFolder;
	}

	/**
	 * @return the options read from the configuration.
	 */
	public SecSignerExtOptions getExtOptions() {
		return new SecSignerExtOptions(config);
	}

	public String getVersion() {
		return Version.getVersion();
	}

	/**
	 * Signs the records and fills in their signatures.
	 *
	 * @param records the documents to sign
	 * @param cipherCerts the certificates to encrypt the results for, or null
	 * @param signatureKey the signer's private key, or null for the configured one
	 * @param signatureCert the signer's certificate (DER), or null
	 * @param attributeCerts attribute certificates to include, or null
	 * @param modal whether the dialogs are modal
	 * @param alwaysOnTop whether the dialogs stay on top
	 * @throws SecSignerException if signing fails or is cancelled.
	 */
	public void sign(SignatureRecord[] records, byte[][] cipherCerts, byte[] signatureKey, byte[] signatureCert, byte[][] attributeCerts, boolean modal, boolean alwaysOnTop) throws SecSignerException {
		throw new SecSignerException("Signing is not available yet in this version of SecSigner.");
	}

	/**
	 * Verifies the signatures of the records.
	 *
	 * @param records the signatures with their documents
	 * @param externSignersCerts the signers' certificates (DER) when the signatures do not hold
	 *            them, or null
	 * @return the status of the verification.
	 * @throws SecSignerException if the verification cannot be done.
	 */
	public SecSignerVerifyResult verify(SignatureRecord[] records, byte[][] externSignersCerts, boolean allowSig, boolean offerFileOpenDlg, boolean ocspMandatory, boolean modal) throws SecSignerException {
		throw new SecSignerException("Verification is not available yet in this version of SecSigner.");
	}
}
