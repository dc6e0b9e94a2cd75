package welroren.secsignersigg;

import javax.swing.JLabel;

/**
 * Ein Textfeld der Dialoge (ein JLabel; HTML-Texte brechen um).
 */
public class TextLabel extends JLabel {
	/**
	 * Adds nothing beyond a plain JLabel.
	 */
	private static final long serialVersionUID = 1L;
}
