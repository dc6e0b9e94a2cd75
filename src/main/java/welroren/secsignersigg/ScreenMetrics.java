package welroren.secsignersigg;

/**
 * Masse der Dialoge, die von der Bildschirmgroesse abhaengen.
 */
public class ScreenMetrics {
	/**
	 * @return die Hoehe eines Auswahl-Elements im Seitenpanel.
	 */
	public int getSelectionHeight() {
		// Headless is checked first, since getScreenSize throws HeadlessException there. A
		// 768-pixel-high screen gives 40.
		return java.awt.GraphicsEnvironment.isHeadless() || java.awt.Toolkit.getDefaultToolkit().getScreenSize().height >= 700 ? 40 : 30;
	}
}
