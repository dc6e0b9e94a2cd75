package welroren.secsignersigg;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Ein Bild oder, ohne Bild, ein Text, der sich als gewaehlt zeigen kann (Auswahl-Elemente der
 * Seitenpanels).
 */
public class ImageLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/**
	 * The shared ButtonFactory images are used unless setImageSource replaces them. A null source
	 * makes setImagePath keep the text.
	 */
	private ImageSet imageSource = ButtonFactory.getButtonFactory();

	public void setImageSource(ImageSet source) {
		imageSource = source;
	}

	/**
	 * Zeigt das Bild unter dem Pfad; gibt es keines, bleibt der Text.
	 */
	public void setImagePath(String path) {
		if (null != imageSource && null != imageSource.get(path))
			setIcon(imageSource.get(path));
	}

	public void setSelected(boolean selected) {
		// The label must be opaque, or the selection background is not painted.
		setOpaque(true);
		setBackground(selected ? new Color(0xC8, 0xD8, 0xF0) : Color.white);
		setBorder(BorderFactory.createLineBorder(selected ? new Color(0x30, 0x50, 0x90) : Color.lightGray));
	}
}
