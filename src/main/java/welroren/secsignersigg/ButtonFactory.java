package welroren.secsignersigg;

import java.awt.Insets;

import javax.swing.ImageIcon;

/**
 * Baut die Knoepfe der Dialoge: mit ihren Bildern (aus/an), oder mit ihrem Text, wenn es die Bilder
 * nicht gibt. Dient auch als Bildquelle der {@link ImageLabel}s.
 */
public class ButtonFactory extends ImageSet {
	/**
	 * One shared instance makes all buttons and image labels use the same image source.
	 */
	private static final ButtonFactory INSTANCE = new ButtonFactory();

	public static ButtonFactory getButtonFactory() {
		return INSTANCE;
	}

	/**
	 * @param offImage das Bild im Ruhezustand
	 * @param onImage das Bild unter der Maus
	 * @param text der Text (Tooltip neben den Bildern)
	 * @param width die Breite
	 */
	public static IconButton createButton(String offImage, String onImage, String text, int width) {
		// Without the off image, the button keeps its text and gets a small margin. The on image
		// is used as given. Every button is 24 pixels high.
		IconButton button = new IconButton(text);
		ImageIcon off = INSTANCE.get(offImage);
		if (null != off) {
			button.setText(null);
			button.setIcon(off);
			button.setRolloverIcon(INSTANCE.get(onImage));
			button.setBorderPainted(false);
			button.setContentAreaFilled(false);
		} else {
			button.setMargin(new Insets(2, 3, 2, 3));
		}
		button.setToolTipText(text);
		button.setSize(width, 24);
		return button;
	}
}
