package welroren.secsignersigg;

import javax.swing.JButton;

/**
 * Ein Knopf der Dialoge; zeigt seine Bilder, wenn es sie gibt, sonst seinen Text (siehe
 * {@link ButtonFactory}).
 */
public class IconButton extends JButton {
	private static final long serialVersionUID = 1L;

	/**
	 * The text given here is what the button shows when no images exist.
	 */
	public IconButton(String text) {
		super(text);
	}
}
