package welroren.secsignersigg;

/**
 * Die Wahl eines Zeitstempels fuer die Signatur. Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class TimeStampChoiceDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
}
