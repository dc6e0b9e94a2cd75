package welroren.secsignersigg;

import javax.swing.JPanel;

/**
 * Eine Seite einer Dialogsequenz, wie sie ein {@link BaseDialogHost} anzeigt: die Seite selbst und
 * ihr Seitenpanel.
 */
public abstract class Dialog extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * @return das Seitenpanel, das der Host links neben der Seite zeigt, oder null.
	 */
	public abstract DialogPanel getSignPanel();

	/**
	 * @return der Titel der Seite, den der Host ueber ihr zeigt, oder null.
	 */
	public abstract String getTitleText();

	/**
	 * Wird gerufen, wenn der Host die Seite anzeigt.
	 */
	public abstract void onShow();
}
