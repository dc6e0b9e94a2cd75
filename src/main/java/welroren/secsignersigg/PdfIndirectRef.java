package welroren.secsignersigg;

import org.apache.pdfbox.cos.COSObject;

/**
 * Ein Verweis "n 0 R" auf ein Objekt des Dokuments: ein gelesenes oder eines, das
 * {@link PdfDocument#addObject} aufgenommen hat.
 */
public class PdfIndirectRef extends PdfValue {
	/**
	 * Only the object number is kept; no generation.
	 */
	final int number;
	/** Das gelesene Objekt, oder null fuer ein aufgenommenes. */
	COSObject target;

	public PdfIndirectRef(int number) {
		this.number = number;
	}
}
