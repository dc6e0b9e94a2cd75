package welroren.secsignersigg;

/**
 * Ein Wert des PDF-Objektmodells: Zahl, Name, Text, Feld, Verzeichnis (auch Datenstrom) oder
 * indirekter Verweis. {@link PdfDocument} liest die Werte mit PDFBox und schreibt sie zurueck.
 */
public abstract class PdfValue {
}
