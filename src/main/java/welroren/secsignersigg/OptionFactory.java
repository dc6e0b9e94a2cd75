package welroren.secsignersigg;

import javax.swing.SwingConstants;

/**
 * Baut die Auswahl-Elemente der Seitenpanels.
 */
public class OptionFactory {
	private final ImageSet images = ButtonFactory.getButtonFactory();

	public ImageSet getImages() {
		return images;
	}

	/**
	 * @return ein Auswahl-Element mit dem Text, der Name "option" und der Index.
	 */
	public ImageLabel create(int index, String text, int width, int height) {
		// The name is "option" plus the index, e.g. index 3 gives "option3"; every element starts
		// unselected.
		ImageLabel option = new ImageLabel();
		option.setName("option" + index);
		option.setText(text);
		option.setHorizontalAlignment(SwingConstants.CENTER);
		option.setSize(width, height);
		option.setSelected(false);
		return option;
	}
}
