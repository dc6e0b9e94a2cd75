package welroren.secsigner.ext;

import java.io.File;

import javax.swing.JFrame;

import welroren.secsignerext.ByteUtil;
import welroren.secsignerext.OrderedProperties;
import welroren.secsignerext.DebugDumper;
import welroren.secsignerext.DigestInfoEncoder;
import welroren.secsignerext.FileSelectionDialog;
import welroren.secsignerext.Log;
import welroren.secsignerext.PublicKeyCertificate;
import welroren.secsignerext.StatusException;
import welroren.secsignerext.MessageDialog;
import welroren.secsignersigg.SecSigner;
import welroren.secsignersigg.SecSignerException;
import welroren.secsignersigg.SecSignerExtOptions;
import welroren.secsignersigg.SecSignerInitResult;
import welroren.secsignersigg.SecSignerVerifyResult;
import welroren.secsignersigg.SignatureRecord;

/**
 * This class is an adapter to SecSigner, hiding some of its methods. 
 */
public class SecSignerAdapter
{

	/**
	 * Created once in the constructor and used for every call; all signing, verifying and
	 * encrypting goes through this instance.
	 */
	private SecSigner signer = null;

	/**
	 * Parent window for the signer and for the wrong-card and file-save dialogs; released in
	 * close().
	 */
	private JFrame frame = null;

	/**
	 * Create a new SecSigner adapter. 
	 * 
	 * @param basePath  a path to the SecSigner installation folder
	 * @param configFileName  a name of a SecSigner properties file, e.g. "secsigner.properties" 
	 * @throws SecSignerException  if SecSigner is not initialised successfully
	 */
	public SecSignerAdapter(String basePath, String configFileName) throws SecSignerException
	{
		// Delegates with no override properties, so only the file named by configFileName is used.
		this(basePath, null, configFileName);
	}
	
	/**
	 * Create a new SecSigner adapter. 
	 * 
	 * @param basePath  a path to the SecSigner installation folder
	 * @param properties_  optional properties for SecSigner. 
	 *                   These properties override those read from the SecSigner properties file 
	 *                   (see parameter configFileName).
	 * @param configFileName  a name of a SecSigner properties file, e.g. "secsigner.properties" 
	 * @throws SecSignerException  if SecSigner is not initialised successfully
	 */
	public SecSignerAdapter(String basePath, java.util.Properties properties_, String configFileName) throws SecSignerException
	{
		// The frame is created before the argument check, so it already exists when a missing file
		// name throws.
		frame = new JFrame("SecSigner");
		
		// A missing file name is rejected at once rather than left to fail as a file-not-found
		// error.
		if (null == configFileName)
		{
			throw new SecSignerException("Fehlender Parameter 'Konfigurationsdateiname'");
		}
		
		// preset property file
		Log.info("Using property file " + configFileName);
		java.io.FileInputStream propertiesStream = null;
		java.util.Properties properties = null;
		try
		{
			// Relative names resolve against the working directory, not against basePath.
			propertiesStream = new java.io.FileInputStream(configFileName);
			properties = new java.util.Properties();
			properties.load(propertiesStream);
		}
		catch (Exception e)
		{
			// Any read or parse failure aborts construction; no default configuration is used.
			throw new SecSignerException("Cannot read SecSigner properties: " + e.toString());
		}
		finally
		{
			if (null != propertiesStream)
			{
				try
				{
					// The stream is closed whether or not loading succeeded; a failed close is
					// only logged, since the properties are already in memory.
					propertiesStream.close();
				}
				catch (java.io.IOException e)
				{
					Log.warn("Ignoring: Cannot close property stream: " + e.getMessage());
				}
			}
		}
		
		// override by given properties
		if (null != properties_ && !properties_.isEmpty())
		{
			// Only keys stored directly in properties_ are copied, not keys from its defaults; a
			// given key replaces the one from the file.
			java.util.Enumeration enumeration = properties_.keys();
			while (enumeration.hasMoreElements())
			{
				// Assumes every key is a String; any other key type throws ClassCastException.
				String key = (String)enumeration.nextElement();
				properties.put(key, properties_.getProperty(key));
			}
		}
		
		// The merged properties reach the signer only here, so later changes to properties_ have
		// no effect.
		signer = new SecSigner(frame, new OrderedProperties(properties), basePath);
	}

	/**
	 * Sign several documents. 
	 * @param signatureRecords  an array of signature records carrying documents to be signed
	 * @param certificates  an array of public key certificates (may be <b>null</b>)
	 * @param bytespc  optional; element 0 holds data to be signed with the documents, 
	 *                  element 1 holds data which is not signed
	 * @throws SecSignerException  if one error occurres which does not allow to continue.
	 */
	public final synchronized void signMulti(SignatureRecord[] signatureRecords, byte[][] certificates, byte[][] bytespc) throws SecSignerException
	{
		// A missing array or missing elements become null, so bytespc may be null, empty or hold
		// just one element.
		byte[] bytesToBeSigned = (null == bytespc || bytespc.length < 1) ? null : bytespc[0];
		byte[] bytesNotToBeSigned = (null == bytespc || bytespc.length < 2) ? null : bytespc[1];
		byte[][] encryptionCertificates = null;
		// Unlike signRaw, the certificates are not handed back to the signer for passing on.
		final boolean passCertificates = false;
		signer.sign(signatureRecords, certificates, bytesToBeSigned, bytesNotToBeSigned, encryptionCertificates, passCertificates);
	}

	/**
	 * Sign raw data with the smart card. 
	 * <p>
	 * A 20 byte long value is treated as SHA-1 hash value. 
	 * The hash algorithm OID is added before signing. 
	 * </p><p>
	 * The requested certificate selects whether the signature 
	 * or the authentication certificate is used. 
	 * </p>
	 * 
	 * @param bytesToBeSigned  byte array that contains data to be signed.
	 * @param requestedCert  a Windows certificate such as one requested 
	 *                       by ICryptHashObject::Sign
	 * @return  a byte array containing the signature in reversed byte order
	 * @throws SecSignerException  in case an error occurrs
	 */
	public final synchronized byte[] signRaw(final byte[] bytesToBeSigned, final byte[] requestedCert) throws SecSignerException
	{
		// Checked before any hashing, so a wrong card throws before the signer is asked to sign;
		// this call also initialises the card.
		final boolean isSigCert = isSignatureCertRequested(requestedCert);
		
		// add hash algorithm OID
		byte[] bytesWithAlgoOid = null;
		try
		{
			// Exactly 20 bytes is taken as a SHA-1 value; every other length goes to the generic
			// encoder, so a 20-byte digest of another algorithm would be labelled SHA-1.
			if (20 == bytesToBeSigned.length)
			{
				// A null bytesToBeSigned fails at the length check above, not here.
				bytesWithAlgoOid = DigestInfoEncoder.encodeSha1(bytesToBeSigned);
			}
			else
			{
				bytesWithAlgoOid = DigestInfoEncoder.encodeDigest(bytesToBeSigned);
			}
		}
		catch (Exception e)
		{
			throw new SecSignerException("Cannot add hash algorithm OID: " + e);
		}
		
		Integer documentType = welroren.secsignersigg.SecSignerConstants.SIGNDATATYPE_BINARY;
		
		SignatureRecord sigRec = new SignatureRecord();
		sigRec.setDocument(bytesWithAlgoOid);
		sigRec.setDocumentType(documentType);
		// Format type 1 is used with the signature certificate and 2 with the authentication
		// certificate.
		sigRec.setSignatureFormatType(isSigCert ? 1 : 2);
		
		byte[][] certs = null;
		byte[] bytesToBeSigned_ = null;
		byte[] bytesNotToBeSigned = null;
		byte[][] encryptionCertificates = null;
		final boolean passCertificates = true;
		// The signer stores the result in sigRec, which is read back on the next line.
		signer.sign(new SignatureRecord[] { sigRec }, certs, bytesToBeSigned_, bytesNotToBeSigned, encryptionCertificates, passCertificates);
		// The byte order is reversed before returning, e.g. a signature 01 02 03 is returned as 03
		// 02 01.
		return ByteUtil.reverseBytes(sigRec.getSignature());
	}

	/**
	 * Initialise the smart card. 
	 * 
	 * @return  an array of the signature, authentication and decryption certificate
	 * @throws SecSignerException  if an error occurrs
	 */
	public final synchronized byte[][] initSmartCard() throws SecSignerException
	{
		final boolean initEncryptionCertificates = false;
		SecSignerInitResult init = signer.initSignUnits(initEncryptionCertificates);
		// Order is fixed as signature, authentication, decryption; callers index by position.
		return new byte[][] { init.getSigCert(), init.getAuthCert(), init.getDecryptCert() };
	}

	/**
	 * Return the public key data from a DER encoded certificate 
	 * in reversed byte order. 
	 * 
	 * @param certificate  a DER encoded Windows certificate
	 * @return  the modulus and the encoded key, each in reversed byte order
	 * @throws SecSignerException  if decoding of the certificate fails.
	 */
	public byte[][] getPubExpAndKeyFromCert(byte[] certificate) throws SecSignerException
	{
		PublicKeyCertificate cert = null;
		byte[] encodedKey = null;
		try
		{
			cert = new PublicKeyCertificate(certificate);
			// Both key parts are read before the try ends, so a failure here reports a decoding
			// error and cert is never null below.
			encodedKey = ByteUtil.encodeRsaKey(cert.getModulus(), cert.getExponent());
		}
		catch (Exception e)
		{
			throw new SecSignerException("Cert from SecSigner cannot be decoded: " + e.getMessage());
		}
		
		// remove the leading 0 sign byte
		byte[] modulus = cert.getModulusBytes();
		// A leading zero byte in the modulus is removed, so a 257-byte modulus 00 C1 ... becomes
		// 256 bytes C1 ....
		if (0 == modulus[0])
		{
			byte[] smallerModulus = new byte[modulus.length-1];
			System.arraycopy(modulus, 1, smallerModulus, 0, smallerModulus.length);
			modulus = smallerModulus;
		}
		
		byte[] modulusReversed = ByteUtil.reverseBytes(modulus);
		// The key is reversed as a whole, not per field, matching the modulus reversal above.
		byte[] encodedKeyReversed = ByteUtil.reverseBytes(encodedKey);
		
		byte[][] modulusAndExponentReversed = new byte[2][];
		modulusAndExponentReversed[0] = modulusReversed;
		modulusAndExponentReversed[1] = encodedKeyReversed;
		
		return modulusAndExponentReversed;
	}

	/**
	 * Returns true for the card's signature certificate and false for its authentication
	 * certificate; any other certificate shows a dialog and throws.
	 */
	private final boolean isSignatureCertRequested(byte[] requestedCert) throws SecSignerException
	{
		boolean signatureCertRequested = false;
		
		if (null == requestedCert)
		{
			throw new SecSignerException("requestedCert is null");
		}
		
		final boolean initEncryptionCertificates = false;
		// The card is initialised again on every call, so a card swapped since the last call is
		// noticed.
		SecSignerInitResult init = signer.initSignUnits(initEncryptionCertificates);

		// Certificates are compared byte for byte against the DER data on the card.
		final boolean signatureCertEquals = ByteUtil.areEqual(requestedCert, init.getSigCert());
		if (signatureCertEquals)
		{
			signatureCertRequested = true;
		}
		else 
		{
			final byte[] authCert = init.getAuthCert();
			final boolean authCertEquals = ByteUtil.areEqual(requestedCert, authCert);
			if (authCertEquals)
			{
				signatureCertRequested = false;
			}
			else
			{
				// Kept as "unknown" if the requested certificate cannot be parsed, so the dialog
				// still shows a message.
				String subject = "unknown";
				String issuer = "unknown";
				try
				{
					PublicKeyCertificate cert = new PublicKeyCertificate(requestedCert);
					subject = cert.getSubject().getValue();
					issuer = cert.getIssuer().getValue();
				}
				catch (Exception certException)
				{
					Log.error("Cannot parse cert requested by CSP: " + certException);
					Log.exception(certException);
				}
				
				String message = "Please insert the smart card which contains the certificate of \"" 
					+ subject + "\", issued by \"" + issuer + "\" which you chose in your Windows application.";
			  
				MessageDialog dialog = new MessageDialog(frame, "Wrong smart card", message);
				// The dialog is shown before the exception is thrown, so the user is told to
				// change cards even when the caller drops the exception.
				dialog.setVisible(true);
				
				throw new SecSignerException(message);
			}
		}

		return signatureCertRequested;
	}

  /**
   * Verify signatures, or a single certificate if no signature record is given. 
   * 
   * @param signatureRecords  the signature records to be verified
   * @param certificates  optional, an array of certificates
   * @param verifyCertificateChain 
   * @param checkQualifiedSigningCertificate 
   * @param checkExportCertificatesValid 
   * @param allowSha1 
   * @return  the status of the verification result
   * @throws SecSignerException  if neither signatures nor a single certificate are given, or on system errors
   */
	public final synchronized int verify(SignatureRecord[] signatureRecords, byte[][] certificates, boolean verifyCertificateChain, boolean checkQualifiedSigningCertificate, boolean checkExportCertificatesValid, boolean allowSha1) throws SecSignerException
	{
		// A null array counts as empty, so null and empty are handled the same.
		final int recordCount = null == signatureRecords ? 0 : signatureRecords.length;
		final int certificateCount = null == certificates ? 0 : certificates.length;
		
		int status;
		if (recordCount > 0)
		{
			// Signature records take priority; certificates are passed on with them and are not
			// checked on their own. No file dialog and no modal pages: the signer always checks the
			// chain and reads no SHA-1 switch; a qualified certificate needs an OCSP answer.
			SecSignerVerifyResult result = signer.verify(signatureRecords, certificates, checkExportCertificatesValid, false, checkQualifiedSigningCertificate, false);
			status = result.getStatus();
		}
		else if (1 == certificateCount)
		{
			// The certificate is checked with the second argument fixed to false, so the chain
			// flags given to verify have no effect here.
			SecSignerVerifyResult result = signer.verifyCertificate(certificates[0], false);
			status = result.getStatus();
		}
		else
		{
			throw new SecSignerException("No signature or certificate provided.");
		}
		
		return status;
	}
	
	/**
	 * Verify the PDF/A compliance of the documents. 
	 * 
	 * @param signatureRecords 
	 * @return  the status of the verification result
	 * @throws SecSignerException  only on system errors, e.g. in case that SecSigner is not initialised 
	 */
	protected final int verifyPdfaCompliance(SignatureRecord[] signatureRecords) throws SecSignerException
	{
		// Chain checking is always on here; callers cannot turn it off.
		final boolean verifyCertificateChain = true;
		SecSignerVerifyResult result = signer.verifyPDFACompliance(signatureRecords, verifyCertificateChain);
		return result.getStatus();
	}

	/**
	 * Save the encryption certificate. 
	 */
	protected final synchronized void saveEncryptCertificate() throws SecSignerException
	{
		signer.saveEncryptCertificate();
	}

	/**
	 * Encrypt data from a file. 
	 * The user will be asked, where to save the encrypted data file. 
	 * 
	 * @param fileToBeEncrypted  a path to a file to be encrypted
	 * @throws SecSignerException  if an error occurrs
	 */
	protected final synchronized void encryptFile(String fileToBeEncrypted) throws SecSignerException
	{
		// read file contents
		byte[] bytesToBeCrypted = null;
		try
		{
			bytesToBeCrypted = DebugDumper.readFileBytes(fileToBeEncrypted);
		}
		catch (java.io.IOException exception)
		{
			throw new SecSignerException("Cannot read data to be encrypted from file " + fileToBeEncrypted + ": " + exception.getMessage());
		}
		
		// create cipher text
		
		byte[][] certificates = null;
		// Null certificates are passed, so the choice of recipients is left to the signer.
		byte[] bytesCiphered = signer.encryptDataOnly(bytesToBeCrypted, certificates);
		
		// write cipher text
		
		String encryptedFileNameExtensionPreset = signer.getExtOptions().getEncryptedFileNameExtensionPreset();
		String lastUserFolderName = null;
		try
		{
			// No starting folder is given; the dialog chooses its own.
			FileSelectionDialog fd = new FileSelectionDialog(frame, lastUserFolderName, 1, 0,
					null);
			// The suggested name is the source path plus the configured extension, e.g. "a.txt"
			// with ".p7m" gives "a.txt.p7m".
			fd.setSelectedFileName(fileToBeEncrypted + encryptedFileNameExtensionPreset);
			fd.showDialog();
			
			File fileChosenForEncrypted = fd.getSelectedFile();
			// When the user cancels, no file is chosen and nothing is written; the method returns
			// without error.
			if (null != fileChosenForEncrypted)
			{
				DebugDumper.writeFileBytes(fileChosenForEncrypted, bytesCiphered);
			}
		}
		catch (Exception exception)
		{
			// A dialog or write failure is wrapped, so callers see only SecSignerException.
			throw new SecSignerException("Cannot write encrypted data to file: " + exception.getMessage());
		}
	}

	/**
	 * Encrypt data only for several recipients. 
	 * 
	 * @param signatureRecords  signature records. Each signature record contains a document in unencrypted form. 
	 *                          For each signature record this method sets the document ciphered, 
	 *                          encrypted for all encryption keys given in array encryptionCertificates.
	 * @param encryptionCertificates  the encryption certificates that carry the public keys
	 *                          for encryption of the message. 
	 * @throws SecSignerException  when an error occurrs 
	 */
	public final synchronized void encryptDataOnly(SignatureRecord[] signatureRecords, byte[][] encryptionCertificates) throws SecSignerException
	{
		final int len = null == signatureRecords ? 0 : signatureRecords.length;
		for (int i = 0; i < len; i++)
		{
			byte[] documentPlain = signatureRecords[i].getDocument();
			// Records without a plain document are skipped, and their ciphered document is left as
			// it was.
			if (null == documentPlain)
			{
				continue;
			}
			byte[] documentCiphered = signer.encryptDataOnly(documentPlain, encryptionCertificates);
			signatureRecords[i].setDocumentCiphered(documentCiphered);
		}
	}

	/**
	 * Close SecSigner and the adapter's frame. 
	 */
	public final void close()
	{
		// The signer is closed before its parent frame is disposed; the adapter must not be used
		// afterwards.
		signer.close();
		frame.dispose();
	}

	protected final SecSignerExtOptions getExtOptions() throws SecSignerException
	{
		return signer.getExtOptions();
	}

	protected final JFrame getFrame()
	{
		return frame;
	}

	/**
	 * Return the name of the smart card. 
	 *  
	 * @return  the name of the card
	 * @throws SecSignerException  if an error occurrs
	 */
	public final String getCardName() throws SecSignerException
	{
		return signer.getCardName();
	}

	/**
	 * Return the serial number of the smart card. 
	 * 
	 * @return  the card number
	 * @throws SecSignerException  if there is a problem with the card
	 */
	public final String getCardNumber() throws SecSignerException
	{
		return signer.getCardNumber();
	}

	/**
	 * Return the name of the card reader. 
	 * 
	 * @return  the card reader's name
	 * @throws SecSignerException  if an error occurrs
	 */
	public final String getCardReaderName() throws SecSignerException
	{
		return signer.getCardReaderName();
	}

	/**
	 * Return the firmware version of the card reader. 
	 * 
	 * @return  the firmware version
	 * @throws SecSignerException  if an error occurrs
	 */
	public final String getCardReaderFirmwareVersion() throws SecSignerException, StatusException
	{
		return signer.getCardReaderFirmwareVersion();
	}

	/**
	 * Return SecSigner's version. 
	 * 
	 * @return  SecSigner's version string
	 * @throws SecSignerException  if an error occurrs
	 */
	public final String getVersion() throws SecSignerException
	{
		return signer.getVersion();
	}

	/**
	 * Return the signature limit. 
	 * 
	 * @return  the signature limit
	 */
	public final int getSignatureLimit()
	{
		return signer.getSignatureLimit();
	}

	/**
	 * Set the licence for SecSigner. 
	 * 
	 * @param licence  the licence
	 * @see #getSignatureLimit()
	 */
	public final void setLicence(byte[] licence) throws SecSignerException
	{
		signer.setLicence(licence);
	}

	/**
	 * Handle files dragged onto the application. 
	 */
	public SecSignerVerifyResult dragAndDrop(boolean byPreSelectedCertificate) throws SecSignerException
	{
		return this.signer.dragAndDrop(byPreSelectedCertificate);
	}

}
