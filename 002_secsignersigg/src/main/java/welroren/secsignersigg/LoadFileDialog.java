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

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090030));
		chooseButton = ButtonFactory.createButton("gfx/b_datei_waehlen_off.gif", "gfx/b_datei_waehlen_on.gif", getLocalizedText(10090031), 140);
		chooseButton.setName("chooseFile");
		chooseButton.setLocation(15, 95);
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
		showFiles();
		setFocusTo(chooseButton);
	}

	private void onChooseClicked() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(signingContext.getParent()))
			return;
		int next = 0;
		for (SignatureRecord record : signingContext.getSignatureRecords()) {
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
		StringBuilder text = new StringBuilder("<html>");
		for (SignatureRecord record : signingContext.getSignatureRecords())
			text.append(null == record.getDocument() ? getLocalizedText(10090033) : record.getDocumentFileName()).append("<br>");
		filesLabel.setText(text.append("</html>").toString());
	}

	@Override
	protected boolean onNext() {
		for (SignatureRecord record : signingContext.getSignatureRecords())
			if (null == record.getDocument()) {
				statusLabel.setText(getLocalizedText(10090033));
				return false;
			}
		return true;
	}
}
