package welroren.secsignersigg;

import java.awt.Window;

import welroren.secsignerext.MessageResources;

/**
 * Grundlage der Steuerungen, die Seiten mit einer Karte verbinden (z.B. die PIN-Seiten): die
 * Sitzung, ihr Fenster, Abbruch und Ende.
 */
public abstract class CardControllerBase {
	private final Window window;
	private SigningSession session;

	protected CardControllerBase(Window window) {
		this.window = window;
	}

	public void setSession(SigningSession session) {
		this.session = session;
	}

	public SigningSession getSession() {
		return session;
	}

	/**
	 * Bricht die Sequenz ab.
	 */
	public void onCancel() {
		// The session must be set before this is called. The abort comes before the window is
		// disposed.
		session.abort();
		release();
	}

	/**
	 * @return ob die Sequenz nach einem Erfolg endet (und das Fenster schliesst).
	 */
	public boolean isAutoClose() {
		// Always true here; subclasses can keep the window open after a success.
		return true;
	}

	/**
	 * Gibt das Fenster der Steuerung frei.
	 */
	public void release() {
		if (null != window)
			window.dispose();
	}

	public String getText(int id) {
		return MessageResources.getText(id);
	}
}
