package welroren.secsignersigg;

import java.awt.Dialog.ModalityType;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.preflight.PreflightDocument;
import org.apache.pdfbox.preflight.ValidationResult;
import org.apache.pdfbox.preflight.parser.PreflightParser;

import welroren.secsignerext.ConfigProperties;
import welroren.secsignerext.FileSelectionDialog;
import welroren.secsignerext.Log;
import welroren.secsignerext.MessageResources;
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
	/** The certificate of the last signature, or null. */
	private X509Certificate lastCertificate;
	/** The licence that a program set, kept as given. */
	private byte[] licence;
	/** The card's certificates from the last initSignUnits, or null when a signature came later. */
	private SecSignerInitResult initResult;
	/** The card that the config names (cardClass), once created; it keeps its state (PINs) for the signer's life. */
	private Card card;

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
		ConfigProperties.configure(config);
	}

	/**
	 * @return the options read from the configuration.
	 */
	public SecSignerExtOptions getExtOptions() {
		// Built anew on each call from the current configuration.
		return new SecSignerExtOptions(config);
	}

	public String getVersion() {
		return Version.getVersion();
	}

	/**
	 * Signs the records like the 7-argument form with the configured card, with dialogs that do
	 * not stay on top. Each CMS signature (format 0) carries bytesToBeSigned as a signed attribute,
	 * signed together with the document, and bytesNotToBeSigned as an unsigned one (both id-data).
	 *
	 * @param bytesToBeSigned data signed together with each document, or null
	 * @param bytesNotToBeSigned data carried along unsigned, or null
	 */
	public void sign(SignatureRecord[] records, byte[][] cipherCerts, byte[] bytesToBeSigned, byte[] bytesNotToBeSigned, byte[][] attributeCerts, boolean modal) throws SecSignerException {
		sign(records, cipherCerts, null, null, attributeCerts, modal, false, bytesToBeSigned, bytesNotToBeSigned, null);
	}

	/**
	 * Signs the records through the dialog sequence and fills in their signatures (CMS), and,
	 * given cipher certificates, their signatureCiphered and documentCiphered. Returns when the
	 * sequence ends.
	 *
	 * @param records the documents to sign
	 * @param cipherCerts the certificates to encrypt the results for, or null
	 * @param signatureKey the signer's private key (PKCS#8, DER), or null for the configured key store
	 * @param signatureCert the signer's certificate (DER), or null
	 * @param attributeCerts attribute certificates to include, or null
	 * @param modal whether the dialogs are modal
	 * @param alwaysOnTop whether the dialogs stay on top
	 * @throws SecSignerException if signing fails or is cancelled.
	 */
	public void sign(SignatureRecord[] records, byte[][] cipherCerts, byte[] signatureKey, byte[] signatureCert, byte[][] attributeCerts, boolean modal, boolean alwaysOnTop) throws SecSignerException {
		sign(records, cipherCerts, signatureKey, signatureCert, attributeCerts, modal, alwaysOnTop, null, null, null);
	}

	private void sign(final SignatureRecord[] records, final byte[][] cipherCerts, final byte[] signatureKey, final byte[] signatureCert, final byte[][] attributeCerts, boolean modal, final boolean alwaysOnTop,
			byte[] bytesToBeSigned, byte[] bytesNotToBeSigned, byte[] preSelectedCert) throws SecSignerException {
		// Checked before the card is created, so an empty call touches no card.
		if (null == records || records.length == 0)
			throw new SecSignerException("No signature records given.");
		SignatureConfig settings = new SignatureConfig(config, false);
		// The card is null when the configuration names none.
		SigningSession session = new SigningSession(settings, createConfiguredCard());
		session.setAddedData(bytesToBeSigned, bytesNotToBeSigned);
		// Units are listed only for a pre-selected certificate. Each unit's certificate is
		// compared byte for byte and the last match wins; with no match no index is set.
		SignatureUnit[] units = null == preSelectedCert ? new SignatureUnit[0] : session.getSignUnits();
		for (int i = 0; i < units.length; i++)
			try {
				if (Arrays.equals(preSelectedCert, encode(session.getCard().getCertificate(units[i]))))
					session.setSignUnitIndex(i);
			} catch (CardException e) {
				throw new SecSignerException(e.getMessage());
			}
		// A failure or cancel throws here, so lastCertificate and initResult keep their values.
		runSequence(session, settings, records, cipherCerts, signatureKey, signatureCert, attributeCerts, modal, alwaysOnTop);
		lastCertificate = session.getSigningCertificate();
		// Cleared so the certificate getters answer from this signature, not from an earlier
		// initSignUnits.
		initResult = null;
	}

	/**
	 * Shows the pages for the records and returns when the sequence ends.
	 *
	 * @throws SecSignerException if the sequence fails or is cancelled.
	 */
	private void runSequence(final SigningSession session, final SignatureConfig settings, final SignatureRecord[] records, final byte[][] cipherCerts, final byte[] signatureKey,
			final byte[] signatureCert, final byte[][] attributeCerts, boolean modal, final boolean alwaysOnTop) throws SecSignerException {
		// Called on the event thread, the sequence must be modal, since nothing else could wait for it.
		final boolean onEventThread = SwingUtilities.isEventDispatchThread();
		final ModalityType modality = modal || onEventThread ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS;
		runOnEventThread(() -> {
			JDialog window = new JDialog(parent, "SecSigner", modality);
			window.setAlwaysOnTop(alwaysOnTop);
			SignatureDialogHost host = new SignatureDialogHost(window);
			try {
				host.loadSignatureRecords(session, settings, records, cipherCerts, signatureKey, signatureCert, attributeCerts);
			} catch (SecSignerException | RuntimeException e) {
				// The dialog is disposed before the rethrow, so a failed load leaves no window
				// behind.
				window.dispose();
				throw e;
			}
		}, onEventThread);
		try {
			// An unsuccessful end and an interrupt give the same message; the interrupt flag is
			// restored.
			if (!session.waitForEnd())
				throw new SecSignerException(MessageResources.getText(10090071));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SecSignerException(MessageResources.getText(10090071));
		}
	}

	private interface SequenceStart {
		void run() throws SecSignerException;
	}

	/**
	 * Runs the start of a dialog sequence on the event thread and passes its exceptions on.
	 */
	private static void runOnEventThread(final SequenceStart start, boolean onEventThread) throws SecSignerException {
		// invokeAndWait throws an Error when called from the event thread itself, so the start
		// runs directly there.
		if (onEventThread) {
			start.run();
			return;
		}
		// A Runnable cannot throw a checked exception, so a SecSignerException is carried out
		// through this array.
		final Exception[] failure = new Exception[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					start.run();
				} catch (SecSignerException e) {
					failure[0] = e;
				}
			});
		} catch (InvocationTargetException e) {
			// Runtime exceptions are rethrown as they are; an Error or other cause is wrapped in
			// IllegalStateException.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SecSignerException(e.toString());
		}
		if (null != failure[0])
			throw (SecSignerException) failure[0];
	}

	/**
	 * @return the card whose class the config names (cardClass: a class with a constructor
	 *         (Properties config, String programFolder)), else the soft key of the key store that
	 *         the config names (softKeyStore, relative to the program folder), or null when it
	 *         names neither.
	 */
	private Card createConfiguredCard() throws SecSignerException {
		String cardClass = config.getProperty("cardClass", "").trim();
		if (!cardClass.isEmpty()) {
			// The created card is kept for the signer's life, so a later change of cardClass has
			// no effect. cardClass wins over softKeyStore.
			if (null == card)
				try {
					card = (Card) Class.forName(cardClass).getConstructor(Properties.class, String.class).newInstance(config, programFolder);
				} catch (InvocationTargetException e) {
					// The message comes from the exception that the card's constructor threw.
					throw new SecSignerException("Cannot set up the card " + cardClass + ": " + e.getCause().getMessage());
				} catch (ReflectiveOperationException | ClassCastException e) {
					throw new SecSignerException("Cannot create the card " + cardClass + ": " + e);
				}
			return card;
		}
		String keyStore = config.getProperty("softKeyStore", "").trim();
		if (keyStore.isEmpty())
			return null;
		File file = new File(keyStore);
		// Without a program folder, a relative path is resolved against the working directory.
		if (!file.isAbsolute() && null != programFolder)
			file = new File(programFolder, keyStore);
		try {
			// A soft key card is created anew on each call and is not kept.
			return new SoftKeyCard(file.getPath());
		} catch (CardException e) {
			throw new SecSignerException(e.getMessage());
		}
	}

	/**
	 * @return the certificate (DER) of the last signature, or null.
	 */
	public byte[] getSigningCert() throws SecSignerException {
		// initResult comes first; sign clears it and initSignUnits sets it.
		if (null != initResult)
			return initResult.getSigCert();
		return encode(lastCertificate);
	}

	/**
	 * @return the certificate (DER) of the last signature when its key may authenticate
	 *         (digitalSignature), or null; a soft key has one key for everything.
	 */
	public byte[] getAuthCert() throws SecSignerException {
		if (null != initResult)
			return initResult.getAuthCert();
		// Bit 0 is digitalSignature; a certificate without key usage counts as allowing every use.
		return allows(0) ? encode(lastCertificate) : null;
	}

	/**
	 * @return the certificate (DER) of the last signature when its key may decrypt
	 *         (keyEncipherment), or null.
	 */
	public byte[] getDecryptCert() throws SecSignerException {
		if (null != initResult)
			return initResult.getDecryptCert();
		return allows(2) ? encode(lastCertificate) : null;
	}

	/**
	 * Shows the card with its certificates and PINs (DialogController's PIN sequence), where the
	 * user can also change, unblock, activate or deactivate PINs and unlock a card with a transport
	 * PIN. Returns when the sequence ends; getSigningCert, getAuthCert and getDecryptCert then give
	 * its certificates.
	 *
	 * @param initEncryptionCertificates not read: the decryption certificate is always read (the
	 *            adapter asks with false and returns it)
	 * @return the card's signature, authentication and decryption certificates (each the one whose
	 *         key usage fits best; a key for everything fills all three).
	 * @throws SecSignerException if there is no card or the sequence is cancelled.
	 */
	public SecSignerInitResult initSignUnits(boolean initEncryptionCertificates) throws SecSignerException {
		Card current = createConfiguredCard();
		if (null == current)
			throw new SecSignerException(MessageResources.getText(10090020));
		final SigningSession session = new SigningSession(new SignatureConfig(config, false), current);
		final CountDownLatch end = new CountDownLatch(1);
		final boolean[] ok = new boolean[1];
		final SignerCallback callback = new SignerCallback() {
			@Override
			public void onOk(byte[] digest, byte[] signature, byte[] certificate) {
				ok[0] = true;
				end.countDown();
			}

			@Override
			public void onCancel() {
				end.countDown();
			}
		};
		final boolean onEventThread = SwingUtilities.isEventDispatchThread();
		// The dialog is always application-modal, whatever the calling thread.
		runOnEventThread(() -> new DialogController(new JDialog(parent, "SecSigner", ModalityType.APPLICATION_MODAL)).showInitSmartcard(session, callback), onEventThread);
		try {
			// An interrupt ends the wait with the flag restored. Unless onOk already ran, ok stays
			// false and the cancel message follows.
			end.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (!ok[0])
			throw new SecSignerException(MessageResources.getText(10090590));
		X509Certificate[] certificates = session.getCertificates();
		// The signature certificate is chosen by nonRepudiation (bit 1), authentication by
		// digitalSignature (bit 0), decryption by keyEncipherment (bit 2).
		initResult = new SecSignerInitResult(encode(forKeyUsage(certificates, 1)), encode(forKeyUsage(certificates, 0)), encode(forKeyUsage(certificates, 2)));
		return initResult;
	}

	/**
	 * @return of the certificates whose key usage has the bit (0 digitalSignature, 1
	 *         nonRepudiation, 2 keyEncipherment), the one with the fewest of these three, or null.
	 */
	static X509Certificate forKeyUsage(X509Certificate[] certificates, int keyUsageBit) {
		X509Certificate best = null;
		// Starts above 3, so a certificate without key usage, counted as 3 uses, can still win.
		int bestUses = 4;
		for (X509Certificate certificate : certificates) {
			if (null == certificate)
				continue;
			boolean[] keyUsage = certificate.getKeyUsage();
			int uses = null == keyUsage ? 3 : (keyUsage[0] ? 1 : 0) + (keyUsage[1] ? 1 : 0) + (keyUsage[2] ? 1 : 0);
			// Ties keep the earlier certificate. For bit 1, a certificate with all three bits (3
			// uses) loses to one with nonRepudiation alone (1 use).
			if ((null == keyUsage || keyUsage[keyUsageBit]) && uses < bestUses) {
				best = certificate;
				bestUses = uses;
			}
		}
		return best;
	}

	/**
	 * @return what the configured card says about itself.
	 * @throws SecSignerException if there is no card.
	 */
	private CardInfo getCardInfo() throws SecSignerException {
		// Each call goes through createConfiguredCard, so a soft key store is opened again each
		// time.
		Card current = createConfiguredCard();
		if (null == current)
			throw new SecSignerException(MessageResources.getText(10090020));
		return current.getInfo();
	}

	public String getCardName() throws SecSignerException {
		return getCardInfo().getName();
	}

	/** @return the card's number, or null when it has none (a soft key). */
	public String getCardNumber() throws SecSignerException {
		return getCardInfo().getNumber();
	}

	/** @return the name of the card reader, or null when there is none (a soft key). */
	public String getCardReaderName() throws SecSignerException {
		return getCardInfo().getReaderName();
	}

	/** @return the card reader's firmware version, or null when there is no reader. */
	public String getCardReaderFirmwareVersion() throws SecSignerException {
		return getCardInfo().getReaderFirmwareVersion();
	}

	private boolean allows(int keyUsageBit) {
		if (null == lastCertificate)
			return false;
		boolean[] keyUsage = lastCertificate.getKeyUsage();
		return null == keyUsage || keyUsage[keyUsageBit];
	}

	private static byte[] encode(X509Certificate certificate) throws SecSignerException {
		try {
			// A null certificate gives null rather than an exception.
			return null == certificate ? null : certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new SecSignerException(e.toString());
		}
	}

	/**
	 * Formerly switched the collection of user randomness; SecureRandom needs none, so this does
	 * nothing.
	 */
	public void setCollectRandom(boolean collectRandom) throws SecSignerException {
	}

	/**
	 * Encrypts the record's document (its bytes, else read from its URL or file) into its
	 * documentCiphered.
	 *
	 * @param cipherCerts the recipients' certificates (DER), or null for the configured ones
	 */
	public void encryptDataOnly(SignatureRecord record, byte[][] cipherCerts) throws SecSignerException {
		byte[] document = record.getDocument();
		String name = null != record.getDocumentUrl() ? record.getDocumentUrl() : record.getDocumentFileName();
		// Document bytes win over the URL, and the URL over the file name.
		if (null == document && null != name)
			try {
				document = FileUtil.readBytes(name);
			} catch (IOException e) {
				throw new SecSignerException("Cannot read the document " + name + ": " + e.getMessage());
			}
		if (null == document)
			throw new SecSignerException("No document to encrypt.");
		record.setDocumentCiphered(encryptDataOnly(document, cipherCerts));
	}

	/**
	 * @param cipherCerts the recipients' certificates (DER), or null for the ones that the config
	 *            names (encryptionCertificates)
	 * @return the data encrypted for the recipients (CMS EnvelopedData, DER).
	 */
	public byte[] encryptDataOnly(byte[] data, byte[][] cipherCerts) throws SecSignerException {
		if (null == cipherCerts) {
			List<byte[]> configured = new ArrayList<>();
			// Names are split on ';' or ',', trimmed, and blanks skipped: "a.cer; b.cer," gives
			// two files. Relative names are resolved against the program folder.
			for (String name : config.getProperty("encryptionCertificates", "").split("[;,]"))
				if (!name.isBlank())
					try {
						File file = new File(name.trim());
						configured.add(Files.readAllBytes((file.isAbsolute() || null == programFolder ? file : new File(programFolder, name.trim())).toPath()));
					} catch (IOException e) {
						throw new SecSignerException("Cannot read the encryption certificate " + name + ": " + e.getMessage());
					}
			cipherCerts = configured.toArray(new byte[0][]);
		}
		// Also reached when the configuration names no certificates.
		if (cipherCerts.length == 0)
			throw new SecSignerException("No recipients to encrypt for.");
		return CmsBuilder.encrypt(data, cipherCerts);
	}

	/**
	 * Releases the signer; it forgets the certificate of the last signature.
	 */
	public void close() {
		// Only lastCertificate is cleared; initResult and the created card stay.
		lastCertificate = null;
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
		if (null == records || records.length == 0)
			throw new SecSignerException("No signature records given.");
		SignatureCheck check = new SignatureCheck(ValidationContext.fromConfig(config, programFolder), config, externSignersCerts, ocspMandatory, createConfiguredCard());
		SignatureRecord first = records[0];
		// A first record with no signature, document, signature URL or file name counts as empty.
		// With offerFileOpenDlg the pages are then shown even when not modal.
		boolean noSignature = null == first.getSignature() && null == first.getDocument() && null == first.getSignatureUrl() && null == first.getSignatureFileName();
		int status;
		if (modal || (noSignature && offerFileOpenDlg)) {
			SignatureConfig settings = new SignatureConfig(config, true);
			SigningSession session = new SigningSession(settings, check.card);
			session.setSignatureCheck(check);
			runSequence(session, settings, records, null, null, null, null, modal, false);
			// Read from the check once the pages have ended.
			status = check.status;
		} else
			status = check.check(records[0]);
		// The pages show the first record; the others are checked all the same.
		for (int i = 1; i < records.length; i++)
			status = SignatureCheck.combine(status, check.check(records[i]));
		return new SecSignerVerifyResult(status);
	}

	/**
	 * Checks a certificate on its own: whether it chains to a trust anchor of the config.
	 *
	 * @param certificate the certificate (DER)
	 * @return 4 when it is valid, 5 when not.
	 */
	public SecSignerVerifyResult verifyCertificate(byte[] certificate, boolean modal) throws SecSignerException {
		// The certificate goes in as an external signer certificate, with an empty record, no card
		// and OCSP not mandatory.
		return new SecSignerVerifyResult(new SignatureCheck(ValidationContext.fromConfig(config, programFolder), config, new byte[][] { certificate }, false, null).check(new SignatureRecord()));
	}

	/**
	 * Checks that the document of each record is a PDF/A document (PDFBox preflight).
	 *
	 * @param verifyCertificateChain whether the signatures of the PDFs (with their signers' chains)
	 *            are verified too
	 * @return status 1 when every document is PDF/A-compliant (and its signatures valid), 2 when
	 *         one is not (or is no PDF).
	 * @throws SecSignerException if no records are given.
	 */
	public SecSignerVerifyResult verifyPDFACompliance(SignatureRecord[] records, boolean verifyCertificateChain) throws SecSignerException {
		if (null == records || records.length == 0)
			throw new SecSignerException("No signature records given.");
		for (SignatureRecord record : records) {
			// Only the document bytes are read, so a record without them counts as not compliant.
			// The first failing record returns 2 at once. Signed PDFs are verified without pages
			// and must give status 1.
			if (null == record.getDocument() || !isPdfA(record.getDocument())
					|| verifyCertificateChain && isSigned(record.getDocument()) && 1 != verify(new SignatureRecord[] { record }, null, false, false, false, false).getStatus())
				return new SecSignerVerifyResult(2);
		}
		return new SecSignerVerifyResult(1);
	}

	private static boolean isPdfA(byte[] document) {
		try (PDDocument pdf = new PreflightParser(new RandomAccessReadBuffer(document)).parse()) {
			ValidationResult result = ((PreflightDocument) pdf).validate();
			for (ValidationResult.ValidationError error : result.getErrorsList())
				Log.info("Not PDF/A: " + error.getErrorCode() + " " + error.getDetails());
			return result.isValid();
		} catch (IOException e) {
			// A document that cannot be parsed counts as not PDF/A.
			Log.info("Not PDF/A: " + e);
			return false;
		}
	}

	private static boolean isSigned(byte[] document) {
		try (PDDocument pdf = Loader.loadPDF(document)) {
			return !pdf.getSignatureDictionaries().isEmpty();
		} catch (IOException e) {
			// A document that cannot be loaded counts as unsigned.
			return false;
		}
	}

	/**
	 * Saves the card's encryption certificate (DER) where the user says in a save dialog; without
	 * one from the last initSignUnits or signature, the card is shown first.
	 *
	 * @throws SecSignerException if the card has no encryption certificate or it cannot be written.
	 */
	public void saveEncryptCertificate() throws SecSignerException {
		byte[] certificate = null != getDecryptCert() ? getDecryptCert() : initSignUnits(true).getDecryptCert();
		if (null == certificate)
			throw new SecSignerException(MessageResources.getText(10090701));
		// The parent becomes the owner only when it is a Frame.
		FileSelectionDialog dialog = new FileSelectionDialog(parent instanceof Frame ? (Frame) parent : null, MessageResources.getText(10090700), 1, 0, null);
		dialog.setSelectedFileName("encrypt.cer");
		dialog.showDialog();
		try {
			// Cancelling the save dialog writes nothing and throws nothing.
			if (null != dialog.getSelectedFile())
				Files.write(dialog.getSelectedFile().toPath(), certificate);
		} catch (IOException e) {
			throw new SecSignerException("Cannot write the certificate: " + e.getMessage());
		}
	}

	/**
	 * Shows a window onto which the user drops a file, which is then verified through the verify
	 * pages. With byPreSelectedCertificate the dropped document is first signed with the
	 * certificate of the last initSignUnits (its signature is written beside it, name + ".p7s").
	 *
	 * @return the status of the verification.
	 * @throws SecSignerException if the window is closed without a file, or signing fails.
	 */
	public SecSignerVerifyResult dragAndDrop(boolean byPreSelectedCertificate) throws SecSignerException {
		final File[] dropped = new File[1];
		final JDialog window = new JDialog(parent, "SecSigner", ModalityType.APPLICATION_MODAL);
		JLabel target = new JLabel(MessageResources.getText(10090702), SwingConstants.CENTER);
		target.setName("dropTarget");
		target.setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferSupport support) {
				return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
			}

			@Override
			public boolean importData(TransferSupport support) {
				try {
					// Only the first dropped file is kept. An empty list still closes the window
					// and ends as if nothing was dropped.
					dropped[0] = ((List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)).stream().map(File.class::cast).findFirst().orElse(null);
				} catch (UnsupportedFlavorException | IOException e) {
					return false;
				}
				window.dispose();
				return true;
			}
		});
		window.add(target);
		window.setSize(360, 200);
		window.setLocationRelativeTo(parent);
		// On a modal dialog this blocks until importData disposes it or the user closes it.
		window.setVisible(true);
		if (null == dropped[0])
			throw new SecSignerException(MessageResources.getText(10090071));
		SignatureRecord record = new SignatureRecord();
		if (byPreSelectedCertificate) {
			record.setDocumentFileName(dropped[0].getPath());
			// The certificate of the last initSignUnits or signature pre-selects the sign unit;
			// with none, no unit is pre-selected.
			sign(new SignatureRecord[] { record }, null, null, null, null, true, false, null, null, getSigningCert());
			try {
				// "report.pdf" gets its signature in "report.pdf.p7s".
				Files.write(new File(dropped[0].getPath() + ".p7s").toPath(), record.getSignature());
			} catch (IOException e) {
				throw new SecSignerException("Cannot write the signature: " + e.getMessage());
			}
		} else
			record.setSignatureFileName(dropped[0].getPath());
		// Verified with modal pages.
		return verify(new SignatureRecord[] { record }, null, false, false, false, true);
	}

	/**
	 * Keeps the licence that a program gives; no part of the signer reads a licence or counts
	 * signatures.
	 */
	public void setLicence(byte[] licence) {
		this.licence = licence;
	}

	/**
	 * @return -1: the signer has no signature limit.
	 */
	public int getSignatureLimit() {
		return -1;
	}
}
