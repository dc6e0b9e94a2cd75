package welroren.secsignersigg;

import javax.swing.JList;
import javax.swing.JScrollPane;

import welroren.secsignerext.Log;

/**
 * Die Auswahl der Signatur, die geprueft wird (Pruef-Sequenz): die Seite prueft die Datei und zeigt
 * ihre Signaturen mit Unterzeichner und Ergebnis.
 */
public class SelectSignerDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private boolean initialMode;
	private final JList<String> signerList = new JList<>();
	private final TextLabel statusLabel = new TextLabel();

	/**
	 * @param initialMode ob die Seite die Sequenz beginnt
	 */
	public void setInitialMode(boolean initialMode) {
		this.initialMode = initialMode;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090335));
		signerList.setName("signers");
		JScrollPane scroll = new JScrollPane(signerList);
		scroll.setBounds(15, 85, 535, 200);
		add(scroll);
		IconButton documentButton = ButtonFactory.createButton("gfx/b_details_off.gif", "gfx/b_details_on.gif", getLocalizedText(10270013), 140);
		documentButton.setName("showDocument");
		documentButton.setLocation(15, 295);
		documentButton.addActionListener(e -> getHost().showPanel("DlgShowDokumentSelectSigner"));
		add(documentButton);
		statusLabel.setName("status");
		statusLabel.setForeground(java.awt.Color.red);
		statusLabel.setBounds(15, 330, 535, 30);
		add(statusLabel);
		defaultComponent = signerList;
	}

	/**
	 * Prueft die Datei des ersten Eintrags und zeigt ihre Signaturen.
	 */
	@Override
	public void onShow() {
		super.onShow();
		SignatureCheck check = signingContext.getSession().getSignatureCheck();
		// Only the first record is checked; with no records this index throws.
		SignatureRecord record = signingContext.getSignatureRecords()[0];
		// When not in initial mode, the check is skipped and the results already held are listed.
		try {
			// Eine Datei ohne lesbare Signatur gibt -2 ohne Ergebnisse.
			if (initialMode && -2 == check.check(record) && 0 == check.results.length)
				statusLabel.setText(getLocalizedText(60006038));
		} catch (SecSignerException e) {
			Log.exception(e);
			statusLabel.setText(e.getMessage());
		}
		// This runs even after a failed check, listing whatever results the check holds.
		String[] lines = new String[check.results.length];
		// Each line is the container's signature info, when there is a container, plus the text of
		// the third report entry.
		for (int i = 0; i < lines.length; i++)
			lines[i] = (null == check.container ? "" : check.container.getSignatureInfo(i) + ": ") + check.results[i].getReport().get(2).getText(null);
		signerList.setListData(lines);
		signerList.setSelectedIndex(check.selected);
		// A cleared selection gives -1, which is stored as 0 so check.selected stays a usable
		// index.
		signerList.addListSelectionListener(e -> check.selected = Math.max(0, signerList.getSelectedIndex()));
		setFocusTo(signerList);
	}
}
