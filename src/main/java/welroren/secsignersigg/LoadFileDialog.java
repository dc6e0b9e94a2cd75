/*
 * A wizard page that reads files picked from disk into the signature records of the signing
 * context and lists the chosen names. In verify mode it adds a second button whose file becomes
 * the signature of the first record only. Each pick refreshes the HTML list through showFiles.
 * onNext returns false, with a message in statusLabel, until the data this mode needs is present.
 * initComponents must run before onShow, because onShow and showFiles use the buttons and labels
 * it builds.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JFileChooser;

/**
 * Die Seite, auf der der Benutzer die Dokumente waehlt, wenn Eintraege keines haben: die gewaehlten
 * Dateien kommen der Reihe nach in die Eintraege ohne Dokument.
 */
public class LoadFileDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final TextLabel filesLabel = new TextLabel();
	private final TextLabel statusLabel = new TextLabel();
	private IconButton chooseButton;
	/** Nur beim Pruefen: die Wahl der Signatur. */
	private IconButton signatureButton;

	@Override
	public void initComponents() {
		super.initComponents();
		// The verify flag picks the texts and the layout, and decides whether signatureButton is
		// created at all.
		boolean verifying = signingContext.getSession().getSettings().isVerifyMode();
		addHeader(getLocalizedText(verifying ? 10090330 : 10090030));
		chooseButton = ButtonFactory.createButton("gfx/b_datei_waehlen_off.gif", "gfx/b_datei_waehlen_on.gif", getLocalizedText(verifying ? 10090332 : 10090031), 140);
		chooseButton.setName("chooseFile");
		// In verify mode the document button moves right, so the signature button can take x 15 on
		// the same row.
		chooseButton.setLocation(verifying ? 165 : 15, 95);
		// Outside verify mode signatureButton stays null; showFiles and onNext use that null as
		// their mode test.
		if (verifying) {
			signatureButton = ButtonFactory.createButton("gfx/b_datei_waehlen_off.gif", "gfx/b_datei_waehlen_on.gif", getLocalizedText(10090331), 140);
			signatureButton.setName("chooseSignature");
			signatureButton.setLocation(15, 95);
			signatureButton.addActionListener(e -> onChooseSignatureClicked());
			add(signatureButton);
		}
		chooseButton.addActionListener(e -> onChooseClicked());
		add(chooseButton);
		filesLabel.setVerticalAlignment(TextLabel.TOP);
		filesLabel.setBounds(15, 135, 535, 180);
		add(filesLabel);
		statusLabel.setName("status");
		statusLabel.setForeground(java.awt.Color.red);
		statusLabel.setBounds(15, 320, 535, 40);
		add(statusLabel);
		defaultComponent = chooseButton;
	}

	@Override
	public void onShow() {
		super.onShow();
		// Rebuilds the list on every show, so records filled on earlier pages or visits appear.
		showFiles();
		setFocusTo(chooseButton);
	}

	/**
	 * Beim Pruefen: die Signaturdatei des ersten Eintrags (CMS, PDF oder XML).
	 */
	private void onChooseSignatureClicked() {
		JFileChooser chooser = new JFileChooser();
		if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(signingContext.getParent()))
			return;
		// Needs at least one record: with an empty array the index 0 access throws here.
		SignatureRecord record = signingContext.getSignatureRecords()[0];
		try {
			// If the read fails, neither the signature nor its file name is set; the error goes to
			// statusLabel and the list is still refreshed.
			record.setSignature(Files.readAllBytes(chooser.getSelectedFile().toPath()));
			record.setSignatureFileName(chooser.getSelectedFile().getPath());
		} catch (IOException e) {
			statusLabel.setText(getLocalizedText(10090032) + " " + e.getMessage());
		}
		showFiles();
	}

	private void onChooseClicked() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(signingContext.getParent()))
			return;
		// Counts the selected files used so far. They go in selection order to records that have
		// no document yet. Example: records A (has a document), B and C (empty) with files f1, f2,
		// f3 selected give B←f1 and C←f2, and f3 is ignored.
		int next = 0;
		for (SignatureRecord record : signingContext.getSignatureRecords()) {
			// Records that already have a document keep it, and once the files run out the
			// remaining records are skipped.
			if (null != record.getDocument() || next >= chooser.getSelectedFiles().length)
				continue;
			File file = chooser.getSelectedFiles()[next++];
			try {
				record.setDocument(Files.readAllBytes(file.toPath()));
				record.setDocumentFileName(file.getPath());
			} catch (IOException e) {
				statusLabel.setText(getLocalizedText(10090032) + " " + e.getMessage());
			}
		}
		showFiles();
	}

	private void showFiles() {
		// HTML so that each br tag starts a new line in the label.
		StringBuilder text = new StringBuilder("<html>");
		// Verify mode only: the first line shows the signature file name, or "-" when no signature
		// is set.
		if (null != signatureButton)
			text.append(getLocalizedText(10090333)).append(' ').append(null == signingContext.getSignatureRecords()[0].getSignature() ? "-" : signingContext.getSignatureRecords()[0].getSignatureFileName()).append("<br>");
		for (SignatureRecord record : signingContext.getSignatureRecords())
			text.append(null == record.getDocument() ? getLocalizedText(10090033) : record.getDocumentFileName()).append("<br>");
		filesLabel.setText(text.append("</html>").toString());
	}

	@Override
	protected boolean onNext() {
		// In verify mode only the signature of the first record is required; documents are not
		// checked here.
		if (null != signatureButton) {
			boolean chosen = null != signingContext.getSignatureRecords()[0].getSignature();
			statusLabel.setText(chosen ? "" : getLocalizedText(10090334));
			return chosen;
		}
		// In sign mode every record needs a document, and the first record without one stops the
		// page.
		for (SignatureRecord record : signingContext.getSignatureRecords())
			if (null == record.getDocument()) {
				statusLabel.setText(getLocalizedText(10090033));
				return false;
			}
		return true;
	}
}
