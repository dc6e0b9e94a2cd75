package welroren.secsignersigg;

/**
 * Die OCSP-Auskunft zum Zertifikat einer Signatur (Pruef-Sequenz). Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class OcspDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
}
