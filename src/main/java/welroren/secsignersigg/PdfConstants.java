package welroren.secsignersigg;

/**
 * Feste Werte fuer PDF-Objekte.
 */
public final class PdfConstants {
	private PdfConstants() {
	}

	/** Schriftmerkmale einer Standardschrift: nicht symbolisch (Bit 6). */
	public static final PdfNumber DEFAULT_FONT_FLAGS = new PdfNumber(32);
}
