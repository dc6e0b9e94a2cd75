/*
 * Wraps one PDF numeric value, integer or real, as an immutable float.
 */
package welroren.secsignersigg;

/**
 * Eine PDF-Zahl.
 */
public class PdfNumber extends PdfValue {
	private final float value;

	public PdfNumber(float value) {
		this.value = value;
	}

	public float floatValue() {
		return value;
	}
}
