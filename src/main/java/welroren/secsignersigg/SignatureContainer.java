package welroren.secsignersigg;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import welroren.secsignerext.CryptoException;
import welroren.secsignerext.TimeStampToken;

/**
 * Eine Datei mit einer oder mehreren Signaturen (CMS, PDF, XML); der Index waehlt die Signatur.
 * Was eine Art von Signatur nicht kennt, liefert hier null.
 */
public abstract class SignatureContainer {
	/** @return die Zahl der Signaturen in der Datei. */
	public abstract int getSignatureCount();

	/** @return Art und Nummer der Signatur. */
	public abstract String getSignatureInfo(int index);

	/**
	 * The defaults below mean a format lacks such data; subclasses override only what their format
	 * carries.
	 */
	public String getSignatureDetails(int index) {
		return null;
	}

	/** @return der Signaturzeitpunkt, den die Signatur nennt, oder null. */
	public abstract Date getSigningTime(int index);

	public boolean hasAdditionalInfo(int index) {
		return false;
	}

	public String getAdditionalInfo(int index) {
		return null;
	}

	public String getAttributeText(int index) {
		return null;
	}

	public String getAttributeDetail(int index) {
		return null;
	}

	/** Nimmt ein Zertifikat des Unterzeichners hinzu, das die Signatur nicht enthaelt. */
	public abstract void addSignerCertificate(SignerCertificate certificate);

	/** @return das Zertifikat des Unterzeichners, oder null, wenn es fehlt. */
	public abstract SignerCertificate getSignerCertificate(int index);

	/** @return alle Zertifikate der Signatur und die hinzugenommenen. */
	public abstract SignerCertificate[] getCertificates(int index);

	public TimeStampToken[] getArchiveTimeStampsV3(int index) {
		return null;
	}

	/**
	 * By default, no archive timestamp hash index is accepted.
	 */
	public boolean isAtsHashIndexValid(int index, int timeStampIndex) {
		return false;
	}

	/**
	 * This returns null by default. Note the argument order: timestamp index, document, then
	 * signature index.
	 */
	public byte[] getArchiveTimeStampImprint(int timeStampIndex, byte[] document, int index) {
		return null;
	}

	public TimeStampToken[] getContentTimeStamps(int index) {
		return null;
	}

	/** @return ob die Datei das signierte Dokument enthaelt. */
	public abstract boolean hasEmbeddedContent();

	/** @return das enthaltene Dokument, oder null. */
	public abstract byte[] getEmbeddedContent();

	/**
	 * By default, every signature shares the embedded document as its timestamped content, and the
	 * index is ignored.
	 */
	public byte[] getTimeStampedContent(int index) {
		return getEmbeddedContent();
	}

	public TimeStampToken[] getSignatureTimeStamps(int index) {
		return null;
	}

	public byte[] getTimeStampedSignatureData(int index) {
		return null;
	}

	/** @return der Hash-Algorithmus der Signatur. */
	public abstract MessageDigest getSigningAlgorithm(int index) throws Exception;

	/**
	 * Prueft die Signatur mathematisch ueber das enthaltene Dokument.
	 *
	 * @return ob die Signatur zum Dokument und zum Zertifikat passt.
	 * @throws CryptoException wenn sie sich nicht pruefen laesst.
	 */
	public abstract boolean verify(int index, Date algorithmCheckDate, CertChainValidator validator, boolean ocspCheck, boolean reserved, Vector messages) throws CryptoException;

	/** Prueft den Aufbau der Datei; wirft, wenn er fehlerhaft ist. */
	public void validateStructure() throws Exception {
	}

	public Enumeration getAttributeCertificates(SignerCertificate signer, int index) {
		return null;
	}

	/**
	 * Null means the container holds no OCSP response for the certificate.
	 */
	public byte[] getEmbeddedOcspResponse(byte[] certificate, int index) {
		return null;
	}

	public String[] getAttributeExtensions(int index) {
		return null;
	}
}
