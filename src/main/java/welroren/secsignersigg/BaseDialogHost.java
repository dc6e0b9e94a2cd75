package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.WindowConstants;

import welroren.secsignerext.Log;

/**
 * Traeger einer Dialogsequenz in einem Fenster: baut zu einer Panel-ID die Seite
 * ({@link #showDialog(String)}, von den Hosts ueberschrieben), zeigt sie mit ihrem Seitenpanel und
 * fuehrt zwischen den Seiten. Das Schliessen des Fensters bricht die Sequenz ab.
 */
public abstract class BaseDialogHost extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Die ID der zuletzt gebauten Seite der Hauptsequenz. */
	protected String lastPanelId;

	/**
	 * May be null; then no close listener is added, and display() and closing do nothing.
	 */
	private final Window window;
	private final TextLabel titleLabel = new TextLabel();
	private SigningSession session;
	private Dialog currentDialog;
	private final OptionFactory controls = new OptionFactory();
	private final ScreenMetrics screen = new ScreenMetrics();

	public BaseDialogHost(JDialog dlg) {
		this(dlg, null);
	}

	public BaseDialogHost(JFrame frame) {
		this(frame, null);
	}

	/**
	 * @param frame das Fenster der Sequenz
	 * @param glassPane eine Glasscheibe ueber dem Fenster, oder null
	 */
	public BaseDialogHost(Window frame, JPanel glassPane) {
		super(new BorderLayout());
		window = frame;
		// the size the pages and panels are built for, before the window is first laid out
		setSize(DialogPanel.WIDTH + BaseDialog.WIDTH, BaseDialog.HEIGHT + 35);
		setBackground(Color.white);
		titleLabel.setFont(titleLabel.getFont().deriveFont(16f));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(8, 15, 4, 15));
		titleLabel.setName("title");
		add(titleLabel, BorderLayout.NORTH);
		// The host puts itself in the content pane, and sets the glass pane, only for a window
		// with a root pane.
		if (window instanceof RootPaneContainer) {
			RootPaneContainer rootPane = (RootPaneContainer) window;
			rootPane.getContentPane().add(this);
			if (null != glassPane)
				rootPane.setGlassPane(glassPane);
		}
		// Closing must not dispose the window by itself, so the close button goes only through
		// windowClosing and cancel(), which aborts the session first.
		if (window instanceof JDialog)
			((JDialog) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (window instanceof JFrame)
			((JFrame) window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		if (null != window)
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					cancel();
				}
			});
	}

	/**
	 * Baut die Seite zur Panel-ID; die Hosts ueberschreiben dies.
	 *
	 * @return die Seite, oder null.
	 */
	public Dialog showDialog(String panelId) {
		return null;
	}

	/**
	 * Baut die Seite zur Panel-ID und zeigt sie an Stelle der bisherigen. null zeigt nichts.
	 */
	public void showPanel(String panelId) {
		// A null page leaves the current page and title in place.
		Dialog dialog = showDialog(panelId);
		if (null == dialog)
			return;
		// The old page and its side panel are removed so that only the new ones stay children of
		// this panel. A new page without a side panel leaves WEST empty.
		if (null != currentDialog) {
			remove(currentDialog);
			if (null != currentDialog.getSignPanel())
				remove(currentDialog.getSignPanel());
		}
		currentDialog = dialog;
		add(dialog, BorderLayout.CENTER);
		if (null != dialog.getSignPanel())
			add(dialog.getSignPanel(), BorderLayout.WEST);
		titleLabel.setText(dialog.getTitleText());
		// Only a JDialog gets the page title as its window title. A JFrame keeps its own.
		if (window instanceof JDialog)
			((JDialog) window).setTitle(dialog.getTitleText());
		// onShow runs after the page is added and before the new layout is applied.
		dialog.onShow();
		revalidate();
		repaint();
	}

	/**
	 * Geht zur naechsten Seite; die leere ID beendet die Sequenz als erfolgreich.
	 */
	public void showNext(String panelId) {
		// Only the empty string ends the sequence. null goes to showPanel and on to
		// showDialog(null).
		if ("".equals(panelId))
			finish();
		else
			showPanel(panelId);
	}

	/**
	 * Zeigt das Fenster; ein modaler Dialog kehrt erst am Ende der Sequenz zurueck.
	 */
	public void display() {
		if (null == window)
			return;
		// pack comes before positioning, so centering uses the final size. A null owner centers
		// the window on the screen.
		window.pack();
		window.setLocationRelativeTo(window.getOwner());
		window.setVisible(true);
	}

	/**
	 * Beendet die Sequenz als erfolgreich und schliesst das Fenster.
	 */
	public void finish() {
		// Without a session, finish() only closes the window.
		if (null != session)
			session.finish();
		close();
	}

	/**
	 * Bricht die Sequenz ab und schliesst das Fenster.
	 */
	public void cancel() {
		// Also reached when the user closes the window.
		Log.info("Dialog sequence cancelled.");
		if (null != session)
			session.abort();
		close();
	}

	private void close() {
		if (null != window)
			window.dispose();
	}

	public void setSession(SigningSession session) {
		this.session = session;
	}

	public SigningSession getSigningSession() {
		return session;
	}

	public Window getOwnerWindow() {
		return window;
	}

	/**
	 * @return das Seitenpanel der angezeigten Seite, oder null.
	 */
	public DialogPanel getCurrentPanel() {
		return null == currentDialog ? null : currentDialog.getSignPanel();
	}

	/**
	 * @return die Seite, zu der Ueberlagerungen (Info, OCSP) zurueckkehren.
	 */
	public String getPreviousPanelId() {
		return lastPanelId;
	}

	public int getSignUnitIndex() {
		// 0 while no session is set.
		return null == session ? 0 : session.getSignUnitIndex();
	}

	/**
	 * Zeigt die Signiereinheit im Seitenpanel als gewaehlt.
	 */
	protected void displaySignUnit(int signUnitIndex) {
	}

	/**
	 * @return was Seiten und Panels vom Host brauchen: Bedienelemente, Masse, Speichern.
	 */
	public BaseDialogHost getContext() {
		// The host is its own context.
		return this;
	}

	public OptionFactory getControls() {
		return controls;
	}

	public ScreenMetrics getScreen() {
		return screen;
	}

	/**
	 * Speichert Daten (ein Zertifikat oder eine Signatur) in eine Datei, die der Benutzer waehlt.
	 *
	 * @param data die Daten
	 * @param templateFileName der vorgeschlagene Dateiname, oder null
	 * @param name der Name des Inhabers, fuer den vorgeschlagenen Dateinamen
	 */
	public void saveCertificate(byte[] data, String templateFileName, String name) {
		JFileChooser chooser = new JFileChooser();
		// name must not be null when there is no template. For example, "A. B/C" becomes
		// "A._B_C.der": each run of characters other than word characters, dots and hyphens
		// becomes one underscore.
		String fileName = null != templateFileName ? templateFileName : name.replaceAll("[^\\w.-]+", "_") + ".der";
		chooser.setSelectedFile(new File(fileName));
		// If the user cancels the chooser, nothing is written.
		if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(window))
			return;
		try {
			// An existing file is overwritten. A write error is only logged and is not passed on
			// to the caller.
			Files.write(chooser.getSelectedFile().toPath(), data);
		} catch (IOException e) {
			Log.error("Could not save " + chooser.getSelectedFile() + ": " + e);
		}
	}
}
