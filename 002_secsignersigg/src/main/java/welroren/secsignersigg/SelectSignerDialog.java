package welroren.secsignersigg;

/**
 * Die Auswahl der Signatur, die geprueft wird (Pruef-Sequenz). Diese Version zeigt die Seite mit ihrem Titel und der Navigation der Sequenz.
 */
public class SelectSignerDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private boolean initialMode;

	/**
	 * @param initialMode ob die Seite die Sequenz beginnt
	 */
	public void setInitialMode(boolean initialMode) {
		this.initialMode = initialMode;
	}
}
