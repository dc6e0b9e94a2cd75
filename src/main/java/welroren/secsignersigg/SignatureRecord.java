package welroren.secsignersigg;

import java.io.InputStream;
import java.io.Serializable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * Ein Eintrag der Signatur: ein Dokument mit seinen Einstellungen und, nach dem Signieren oder
 * zum Pruefen, seine Signatur. Die Programme geben dem SecSigner ihre Dokumente in diesen Beans;
 * der SOAP-Server bildet sie ueber ihre Getter und Setter auf XML ab.
 */
public class SignatureRecord implements Serializable {
	/**
	 * Kept fixed so serialized records stay readable while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/** Das zu signierende oder signierte Dokument */
	private byte[] document;
	/** Die Art des Dokuments, eine der Konstanten SecSignerConstants.SIGNDATATYPE_* */
	private Integer documentType;
	/** Der Dateiname des Dokuments */
	private String documentFileName;
	/** Die URL, von der das Dokument stammt */
	private String documentUrl;
	/** Das Dokument als Datenstrom, statt als Bytes */
	private transient InputStream documentStream;
	/** Das verschluesselte Dokument (CMS EnvelopedData) */
	private byte[] documentCiphered;
	/** Der Zeichensatz eines Textdokuments */
	private String charset;
	/** Das Signaturformat: 0 CMS, 1 und 2 die blosse PKCS#1-Signatur (Signatur- bzw. Authentisierungsschluessel), 3 PDF, 4 XML-DSig */
	private int signatureFormatType;
	/** Der Hash-Algorithmus der Signatur */
	private String hashAlgorithm;
	/** Ob das Zertifikat des Unterzeichners in die Signatur kommt */
	private Boolean includeSignersCertificate;
	/** Ob RSA-PSS statt PKCS#1 v1.5 signiert wird */
	private boolean pssPadding;
	/** Die XPath-Filter, die den zu signierenden Teil eines XML-Dokuments waehlen */
	private XPathTransformFilter[] xmlDSigTransformFilter;
	/** Der Pfad des Knotens, der die XML-Signatur aufnimmt */
	private String xmlDSigNodePath;
	/** Die Id der XML-Signatur */
	private String signatureID;
	/** Die sichtbare Signatur eines PDF-Dokuments */
	private PDFAnnotationDataItem pdfAnnotation;
	/** Eine vorhandene Signatur, die gegengezeichnet wird */
	private byte[] oldSignature;
	/** Die Signatur */
	private byte[] signature;
	/** Die verschluesselte Signatur (CMS EnvelopedData) */
	private byte[] signatureCiphered;
	/** Der Dateiname der Signatur */
	private String signatureFileName;
	/** Die URL, von der die Signatur stammt */
	private String signatureUrl;
	/** Der Zeitstempel der Signatur */
	private byte[] timestamp;
	/** Die OCSP-Antwort zum Zertifikat des ersten Unterzeichners */
	private byte[] ocspResponseFirstSigner;
	/** Die Evidence Records der Signatur */
	private byte[][] evidenceRecords;

	/**
	 * Returns the stored array itself, so changes by the caller show up in this record; the other
	 * array accessors behave the same way.
	 */
	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	/**
	 * A null value means no type was set, unlike a primitive, which would default to 0.
	 */
	public Integer getDocumentType() {
		return documentType;
	}

	public void setDocumentType(Integer documentType) {
		this.documentType = documentType;
	}

	public String getDocumentFileName() {
		return documentFileName;
	}

	public void setDocumentFileName(String documentFileName) {
		this.documentFileName = documentFileName;
	}

	public String getDocumentUrl() {
		return documentUrl;
	}

	public void setDocumentUrl(String documentUrl) {
		this.documentUrl = documentUrl;
	}

	/**
	 * The stream field is transient, so a deserialized record returns null here while the byte
	 * fields survive.
	 */
	public InputStream getDocumentStream() {
		return documentStream;
	}

	public void setDocumentStream(InputStream documentStream) {
		this.documentStream = documentStream;
	}

	public byte[] getDocumentCiphered() {
		return documentCiphered;
	}

	public void setDocumentCiphered(byte[] documentCiphered) {
		this.documentCiphered = documentCiphered;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Defaults to 0, which the field description lists as CMS.
	 */
	public int getSignatureFormatType() {
		return signatureFormatType;
	}

	public void setSignatureFormatType(int signatureFormatType) {
		this.signatureFormatType = signatureFormatType;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Null means unset, which is distinct from false.
	 */
	public Boolean getIncludeSignersCertificate() {
		return includeSignersCertificate;
	}

	public void setIncludeSignersCertificate(Boolean includeSignersCertificate) {
		this.includeSignersCertificate = includeSignersCertificate;
	}

	/**
	 * Defaults to false, so signing uses PKCS#1 v1.5 unless this is set.
	 */
	public boolean isPssPadding() {
		return pssPadding;
	}

	public void setPssPadding(boolean pssPadding) {
		this.pssPadding = pssPadding;
	}

	public XPathTransformFilter[] getXmlDSigTransformFilter() {
		return xmlDSigTransformFilter;
	}

	public void setXmlDSigTransformFilter(XPathTransformFilter[] xmlDSigTransformFilter) {
		this.xmlDSigTransformFilter = xmlDSigTransformFilter;
	}

	public String getXmlDSigNodePath() {
		return xmlDSigNodePath;
	}

	public void setXmlDSigNodePath(String xmlDSigNodePath) {
		this.xmlDSigNodePath = xmlDSigNodePath;
	}

	public String getSignatureID() {
		return signatureID;
	}

	public void setSignatureID(String signatureID) {
		this.signatureID = signatureID;
	}

	/**
	 * Under the JavaBeans naming rule, a name starting with two capitals keeps its case, so the
	 * bean property is PDFAnnotation, not pdfAnnotation.
	 */
	public PDFAnnotationDataItem getPDFAnnotation() {
		return pdfAnnotation;
	}

	public void setPDFAnnotation(PDFAnnotationDataItem pdfAnnotation) {
		this.pdfAnnotation = pdfAnnotation;
	}

	public byte[] getOldSignature() {
		return oldSignature;
	}

	public void setOldSignature(byte[] oldSignature) {
		this.oldSignature = oldSignature;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public byte[] getSignatureCiphered() {
		return signatureCiphered;
	}

	public void setSignatureCiphered(byte[] signatureCiphered) {
		this.signatureCiphered = signatureCiphered;
	}

	public String getSignatureFileName() {
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName) {
		this.signatureFileName = signatureFileName;
	}

	public String getSignatureUrl() {
		return signatureUrl;
	}

	public void setSignatureUrl(String signatureUrl) {
		this.signatureUrl = signatureUrl;
	}

	public byte[] getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(byte[] timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * By the same naming rule, the bean property is OCSPResponseFirstSigner.
	 */
	public byte[] getOCSPResponseFirstSigner() {
		return ocspResponseFirstSigner;
	}

	public void setOCSPResponseFirstSigner(byte[] ocspResponseFirstSigner) {
		this.ocspResponseFirstSigner = ocspResponseFirstSigner;
	}

	/**
	 * Both the outer array and each record's array are shared with the caller.
	 */
	public byte[][] getEvidenceRecords() {
		return evidenceRecords;
	}

	public void setEvidenceRecords(byte[][] evidenceRecords) {
		this.evidenceRecords = evidenceRecords;
	}
}
