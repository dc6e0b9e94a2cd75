package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import welroren.secsignerext.MessageResources;

/**
 * Das Seitenpanel links neben einer Dialogseite: eine Spalte von Auswahl-Elementen (z.B. die
 * Signiereinheiten), von denen eines gewaehlt ist.
 */
public class DialogPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public static final int WIDTH = 206;

	/** Traeger der Auswahl-Elemente. */
	protected Container container = new JPanel(null);
	/** Die Hoehe der Auswahl-Elemente zusammen. */
	protected int contentHeight;

	protected final boolean showSign;
	protected final int count;
	protected final boolean showPrevious;
	protected final boolean showNext;

	private BaseDialogHost host;
	/** Die Kartensteuerung der PIN-Seiten, oder null. */
	protected PinDialogController pinController;
	private final List<ImageLabel> options = new ArrayList<>();

	/**
	 * @param showSign ob die Auswahl gezeigt wird
	 * @param count die Zahl der Elemente
	 * @param showPrevious ob es einen Knopf zum vorigen Element gibt
	 * @param showNext ob es einen Knopf zum naechsten Element gibt
	 */
	protected DialogPanel(boolean showSign, int count, boolean showPrevious, boolean showNext) {
		this.showSign = showSign;
		this.count = count;
		this.showPrevious = showPrevious;
		this.showNext = showNext;
	}

	public void attachHost(BaseDialogHost host) {
		this.host = host;
	}

	public BaseDialogHost getHost() {
		return host;
	}

	public void setController(PinDialogController pinController) {
		this.pinController = pinController;
	}

	/**
	 * Baut das Panel; die Unterklassen fuegen ihre Elemente hinzu.
	 */
	public void buildPanel() {
		setLayout(null);
		// The container copies this background right after, so the two lines must stay in this
		// order.
		setBackground(new Color(0xE8, 0xEE, 0xF6));
		setPreferredSize(new Dimension(WIDTH, BaseDialog.HEIGHT));
		container.setBackground(getBackground());
		add(container);
	}

	/**
	 * Nimmt das Element als waehlbares Element mit dem Index auf.
	 */
	public void addOption(final int index, ImageLabel option) {
		// Pads with null so any index can be set; gaps stay null and selectOption skips them.
		while (options.size() <= index)
			options.add(null);
		options.set(index, option);
		option.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The selection is shown first, so onOptionSelected already sees the new state.
				selectOption(index);
				onOptionSelected(index);
			}
		});
	}

	/**
	 * Zeigt das Element mit dem Index als gewaehlt.
	 */
	public void selectOption(int index) {
		// A negative or unused index deselects every element.
		for (int i = 0; i < options.size(); i++)
			if (null != options.get(i))
				options.get(i).setSelected(i == index);
	}

	/**
	 * Wird gerufen, wenn der Benutzer ein Element waehlt.
	 */
	protected void onOptionSelected(int index) {
	}

	/**
	 * Setzt die Spalte der Elemente an die Hoehe y.
	 */
	public void setBoundsAndAlign(int y, int height, boolean center) {
		// The column is 166 wide; centered x = (206 - 166) / 2 = 20, otherwise 10.
		container.setBounds(center ? (WIDTH - 166) / 2 : 10, y, 166, height);
	}

	public void onUpdate() {
		repaint();
	}

	public String getText(int id) {
		return MessageResources.getText(id);
	}

	/**
	 * Zeigt die Seite zur Panel-ID.
	 */
	public void showPanel(String panelId) {
		// attachHost must have been called first, or this throws NullPointerException.
		host.showPanel(panelId);
	}
}
