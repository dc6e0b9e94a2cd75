/*
 * Loads the PDF once, then for every signature dictionary that PDFBox reports, it stores three
 * things: the dictionary, the bytes its ByteRange covers, and a CMSSignedData built from those
 * bytes and the parsed Contents. The three lists share one index, and every accessor uses it. The
 * superclass gets no CMS object of its own and reaches the data for each signature through the
 * getCms and getSigner overrides. A document without signatures is rejected in the constructor.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import welroren.secsignerext.MessageResources;

/**
 * Die Signaturen eines PDF-Dokuments ({@link PdfDocument}, PDFBox): je Signaturfeld eine CMS-Signatur ueber den
 * Bereich (ByteRange) der Datei, den sie signiert.
 */
public class PdfSignature extends DetachedSignature {
	private final byte[] pdf;
	private final PdfDocument document;
	private final List<PDSignature> signatures = new ArrayList<PDSignature>();
	private final List<CMSSignedData> contents = new ArrayList<CMSSignedData>();
	private final List<byte[]> signedRanges = new ArrayList<byte[]>();

	public PdfSignature(byte[] pdf) throws IOException, CMSException, ParseException, FormFieldException {
		super((CMSSignedData) null);
		this.pdf = pdf;
		document = new PdfDocument(pdf);
		for (PDSignature signature : document.getDocument().getSignatureDictionaries()) {
			byte[] signed = signature.getSignedContent(pdf);
			signatures.add(signature);
			signedRanges.add(signed);
			// Contents is padded with zeros after the DER of the signature.
			contents.add(new CMSSignedData(new CMSProcessableByteArray(signed), ContentInfo.getInstance(new ASN1InputStream(signature.getContents(pdf)).readObject())));
		}
		// This check runs after the loop, so a signature whose Contents cannot be parsed raises
		// that error first.
		if (signatures.isEmpty())
			throw new IOException(MessageResources.getText(10090315));
	}

	@Override
	protected CMSSignedData getCms(int index) {
		return contents.get(index);
	}

	@Override
	protected SignerInformation getSigner(int index) {
		// Only the first SignerInformation of each CMS is used; a CMS without signers makes next()
		// throw.
		return getCms(index).getSignerInfos().iterator().next();
	}

	@Override
	public int getSignatureCount() {
		return signatures.size();
	}

	@Override
	public String getSignatureInfo(int index) {
		// The index is shown one-based, so index 0 of 3 signatures is reported as 1 and 3.
		return MessageResources.format(10090316, index + 1, getSignatureCount(), signatures.get(index).getName());
	}

	@Override
	public Date getSigningTime(int index) {
		Date time = super.getSigningTime(index);
		// The time from the superclass wins. The dictionary's /M date is used only when that time
		// is null, and null is returned when both are missing.
		return null != time || null == signatures.get(index).getSignDate() ? time : signatures.get(index).getSignDate().getTime();
	}

	@Override
	public boolean hasEmbeddedContent() {
		return true;
	}

	/** @return das ganze PDF-Dokument. */
	@Override
	public byte[] getEmbeddedContent() {
		return pdf;
	}

	@Override
	public byte[] getTimeStampedContent(int index) {
		// The timestamped content is the ByteRange bytes of this signature, not the whole file
		// returned by getEmbeddedContent.
		return signedRanges.get(index);
	}

	public byte[] getSignatureBytes(int index) throws ParseException {
		return getSigner(index).getSignature();
	}

	public PdfDictionary getSignatureDictionary(int index) {
		// Converts the PDFBox dictionary into this package's PdfDictionary model through the
		// document's importObject.
		return (PdfDictionary) document.importObject(signatures.get(index).getCOSObject());
	}

	@Override
	public String toString() {
		return MessageResources.format(10090318, getSignatureCount());
	}
}
