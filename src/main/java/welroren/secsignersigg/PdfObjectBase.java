package welroren.secsignersigg;

import welroren.secsignerext.Asn1Value;

/**
 * Die Basis der ASN.1-Werte dieses Pakets, auf {@link Asn1Value}: die Inhaltsbytes unter den
 * Namen, die die Unterklassen verwenden.
 */
public abstract class PdfObjectBase extends Asn1Value {
	/** Die Inhaltsbytes. */
	protected byte[] bytes;

	protected void setData(byte[] data) {
		// The field and the Asn1Value contents get the same array; setting one without the other
		// lets them differ.
		bytes = data;
		setContents(data);
	}

	/**
	 * @return die Laenge der Inhaltsbytes.
	 */
	public abstract long getLength();

	public abstract boolean isStringObject();

	/**
	 * @return der lesbare Wert, mit dem Praefix davor, wenn withPrefix gesetzt ist.
	 */
	public abstract String replaceUmlauts(String prefix, boolean withPrefix);
}
