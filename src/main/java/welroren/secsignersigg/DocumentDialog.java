/*
 * Shows the first signature record's document in a read-only text area each time the page is
 * shown. UTF-8 text that is not a PDF appears as text; anything else appears as a hex dump.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.secsignerext.HexUtil;

/**
 * Die Anzeige des signierten Dokuments (Pruef-Sequenz): ein Text als Text, andere Daten als
 * Hex-Auszug ihrer ersten 4 KB.
 */
public class DocumentDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final JTextArea documentArea = new JTextArea();

	@Override
	public void initComponents() {
		super.initComponents();
		documentArea.setName("document");
		documentArea.setEditable(false);
		documentArea.setFont(textFont);
		JScrollPane scroll = new JScrollPane(documentArea);
		scroll.setBounds(15, 50, 535, 300);
		add(scroll);
	}

	@Override
	public void onShow() {
		super.onShow();
		// Only the first record of the context is shown.
		SignatureRecord record = signingContext.getSignatureRecords()[0];
		// Uses the signature bytes when the record has no document. A localized message replaces
		// the content only when both are null.
		byte[] document = null != record.getDocument() ? record.getDocument() : record.getSignature();
		// The non-text branch dumps at most 4096 bytes: a 10000-byte PDF shows bytes 0 to 4095,
		// and a 100-byte binary shows in full.
		if (null == document)
			documentArea.setText(getLocalizedText(10090033));
		else if (StringEncoding.isEncodable(document, "UTF-8") && !StringEncoding.isPdf(document))
			documentArea.setText(new String(document, StandardCharsets.UTF_8));
		else
			documentArea.setText(HexUtil.toHexDump(Arrays.copyOf(document, Math.min(4096, document.length))));
		// Moves the caret to the start so that the view opens at the top of the new text.
		documentArea.setCaretPosition(0);
	}
}
