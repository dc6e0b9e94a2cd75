package welroren.secsignersigg;

/**
 * Das sichtbare Feld einer PDF-Signatur. Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class PdfAnnotationDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
}
