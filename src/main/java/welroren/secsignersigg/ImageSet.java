package welroren.secsignersigg;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Die Bilder der Dialoge, aus dem Klassenpfad gelesen (z.B. "gfx/pfeil.gif").
 */
public class ImageSet {
	/**
	 * @return das Bild unter dem Pfad, oder null, wenn es keines gibt.
	 */
	public ImageIcon get(String path) {
		if (null == path)
			return null;
		// The class loader resolves paths from the classpath root, so they take no leading slash.
		URL url = ImageSet.class.getClassLoader().getResource(path);
		return null == url ? null : new ImageIcon(url);
	}
}
