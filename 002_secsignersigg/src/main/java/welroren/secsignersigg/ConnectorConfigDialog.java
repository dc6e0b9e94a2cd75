package welroren.secsignersigg;

/**
 * Die Einstellungen des Konnektors. Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class ConnectorConfigDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;
}
