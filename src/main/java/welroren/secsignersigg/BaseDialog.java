package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import welroren.secsignerext.MessageResources;

/**
 * Grundlage der Dialogseiten: feste Groesse, freie Anordnung, ein Inhaltsbereich und unten die
 * Knoepfe Zurueck, Weiter (oder Fertig) und Abbrechen, die ueber den Host zu den gesetzten
 * Panel-IDs fuehren. Eine leere naechste ID beendet die Sequenz.
 */
public class BaseDialog extends Dialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The fixed positions below assume this size. For example, the buttons sit at x 210, 325 and
	 * 445 and are each 110 wide, so they never overlap.
	 */
	public static final int WIDTH = 565;
	public static final int HEIGHT = 440;

	protected Font headerFont = new Font(Font.SANS_SERIF, Font.BOLD, 14);
	protected Font hintFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
	protected Font labelFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	protected Font textFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	protected Color textColor = new Color(0x20, 0x20, 0x40);
	protected Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	/** Die Seite selbst; ihre Elemente stehen an festen Positionen. */
	protected Container contentPanel = this;
	/** Der Inhaltsbereich unter der Kopfzeile, waagerecht angeordnet. */
	protected Container contentArea = new JPanel();
	/** Traeger der Knoepfe; sie stehen auf der Hoehe buttonY. */
	protected Container buttonPanel = this;
	/**
	 * With HEIGHT 440 the buttons sit at y 400.
	 */
	protected int buttonY = HEIGHT - 40;
	protected Component defaultComponent;

	protected IconButton previousButton;
	protected IconButton nextButton;
	protected IconButton cancelButton;

	/** Der Kontext der Signatur-Sequenz. */
	protected SigningContext signingContext;
	/** Die Kartensteuerung der PIN-Seiten. */
	protected PinDialogController pinController;

	private BaseDialogHost host;
	private DialogPanel signPanel;
	private String titleText;
	private String nextPanelId;
	private String previousPanelId;
	private int step;

	public BaseDialog() {
		// With no layout manager, every child must get its bounds or location explicitly, or it
		// stays invisible at size zero.
		setLayout(null);
		setPreferredSize(new Dimension(WIDTH, HEIGHT));
		setBackground(Color.white);
	}

	/**
	 * @param width Breite des Textbereichs in Zeichen (nur fuer Textseiten)
	 * @param height Hoehe des Textbereichs in Zeilen
	 */
	public BaseDialog(int width, int height) {
		this();
	}

	/**
	 * Setzt die Kopfzeile der Seite ueber ihren Inhalt.
	 */
	protected void addHeader(String text) {
		TextLabel header = new TextLabel();
		header.setText(text);
		header.setFont(headerFont);
		header.setForeground(textColor);
		header.setBounds(15, 50, 535, 30);
		add(header);
	}

	/**
	 * Baut die Seite: Inhaltsbereich und Navigationsknoepfe.
	 */
	public void initComponents() {
		contentArea.setLayout(new BoxLayout(contentArea, BoxLayout.X_AXIS));
		// The area runs from y 45 with height 320 (buttonY - 80), ending at 365, which is clear of
		// the buttons at 400.
		contentArea.setBounds(0, 45, WIDTH, buttonY - 80);
		((JPanel) contentArea).setOpaque(false);
		add(contentArea);

		previousButton = ButtonFactory.createButton("gfx/b_zurueck_off.gif", "gfx/b_zurueck_on.gif", getLocalizedText(10090001), 110);
		nextButton = ButtonFactory.createButton("gfx/b_weiter_off.gif", "gfx/b_weiter_on.gif", getLocalizedText(10090002), 110);
		cancelButton = ButtonFactory.createButton("gfx/b_abbrechen_off.gif", "gfx/b_abbrechen_on.gif", getLocalizedText(10090003), 110);
		previousButton.setName("previous");
		nextButton.setName("next");
		cancelButton.setName("cancel");
		previousButton.setLocation(WIDTH - 355, buttonY);
		nextButton.setLocation(WIDTH - 240, buttonY);
		cancelButton.setLocation(WIDTH - 120, buttonY);
		buttonPanel.add(previousButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(cancelButton);
		// The IDs are read at click time, so they may be set after initComponents.
		previousButton.addActionListener(e -> getHost().showPanel(previousPanelId));
		nextButton.addActionListener(e -> {
			// If onNext returns false, the page stays as it is and the host is not told.
			if (onNext())
				getHost().showNext(nextPanelId);
		});
		cancelButton.addActionListener(e -> getHost().cancel());
	}

	/**
	 * Wird vor dem Weitergehen gerufen.
	 *
	 * @return ob die Sequenz zur naechsten Seite geht.
	 */
	protected boolean onNext() {
		return true;
	}

	@Override
	public void onShow() {
		// onShow can run before initComponents has created the buttons.
		if (null != previousButton) {
			// A null ID hides the button. An empty next ID keeps it visible and relabels it, since
			// it then ends the sequence.
			previousButton.setVisible(null != previousPanelId);
			nextButton.setVisible(null != nextPanelId);
			if ("".equals(nextPanelId))
				nextButton.setText(getLocalizedText(10090004));
		}
	}

	public void setHost(BaseDialogHost host) {
		this.host = host;
	}

	public BaseDialogHost getHost() {
		return host;
	}

	public void setSigningContext(SigningContext signingContext) {
		this.signingContext = signingContext;
	}

	public void setController(PinDialogController pinController) {
		this.pinController = pinController;
	}

	/**
	 * @return der Kontext der Sequenz (bei den Signaturseiten der SigningContext).
	 */
	public Object getContext() {
		return signingContext;
	}

	public void setTitleText(String title) {
		titleText = title;
	}

	@Override
	public String getTitleText() {
		return titleText;
	}

	public void setSignPanel(DialogPanel panel) {
		signPanel = panel;
	}

	@Override
	public DialogPanel getSignPanel() {
		return signPanel;
	}

	public void setNextPanelId(String id) {
		nextPanelId = id;
	}

	public void setPreviousPanelId(String id) {
		previousPanelId = id;
	}

	public String getPreviousPanelId() {
		return previousPanelId;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public String getLocalizedText(int id) {
		return MessageResources.getText(id);
	}

	/**
	 * Gibt der Komponente den Fokus, sobald die Seite steht.
	 */
	public void setFocusTo(final Component component) {
		// Focus is requested only after pending events, such as showing the page, have run. A null
		// component is ignored.
		if (null != component)
			SwingUtilities.invokeLater(component::requestFocusInWindow);
	}

	public Component getDefaultFocusComponent() {
		// If the page has no input field, the next button takes the focus.
		return null != defaultComponent ? defaultComponent : nextButton;
	}

	public Component getInputField() {
		return defaultComponent;
	}

	/**
	 * @return das Fenster, dem Meldungen dieser Seite gehoeren.
	 */
	public Window getDialogParent() {
		Window window = SwingUtilities.getWindowAncestor(this);
		// A page not yet in a window falls back to the host's owner window. The result can be
		// null, and the dialog then has no owner.
		return null != window ? window : (null != host ? host.getOwnerWindow() : null);
	}

	/**
	 * Zeigt einen Text in einem eigenen modalen Fenster; mit einer Signatur auch einen Knopf, der sie
	 * speichert.
	 */
	public void showTextDialog(String caption, String text, final byte[] signature) {
		// The dialog is modal, so setVisible at the end blocks until it is closed.
		final JDialog dialog = new JDialog(getDialogParent(), caption, JDialog.DEFAULT_MODALITY_TYPE);
		JTextArea area = new JTextArea(text, 20, 60);
		area.setEditable(false);
		area.setFont(textFont);
		// Puts the caret at the start so the scroll pane shows the beginning of a long text.
		area.setCaretPosition(0);
		dialog.add(new JScrollPane(area), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		if (null != signature) {
			IconButton save = ButtonFactory.createButton("gfx/b_dokument_speichern_off.gif", "gfx/b_dokument_speichern_on.gif", getLocalizedText(91000009), 100);
			save.addActionListener(e -> getHost().saveCertificate(signature, null, caption));
			buttons.add(save);
		}
		IconButton ok = ButtonFactory.createButton("gfx/b_ok_off.gif", "gfx/b_ok_on.gif", getLocalizedText(10090005), 80);
		ok.setName("ok");
		ok.addActionListener(e -> dialog.dispose());
		buttons.add(ok);
		buttons.add(Box.createHorizontalStrut(5));
		dialog.add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(getDialogParent());
		dialog.setVisible(true);
	}
}
