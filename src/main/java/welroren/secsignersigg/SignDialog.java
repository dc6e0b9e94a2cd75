/*
 * Lists the records to be signed, names the selected signing unit, takes the PIN and signs every
 * record when the user moves on. initComponents fills the page from the signing context's records
 * and session. onShow relabels the next button and focuses the PIN field or that button, and
 * onNext does the signing. A refused PIN or a card or signer failure keeps the user on the page
 * with a message and an empty PIN field, so signing can be tried again.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.secsignerext.Log;

/**
 * Die Seite, die zeigt, was signiert wird und womit, die PIN nimmt und signiert. Eine falsche PIN
 * wird gemeldet, und der Benutzer kann sie erneut eingeben.
 */
public class SignDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	/** 0 Dokument, 1 mit dem Signaturzertifikat, 2 mit dem Authentisierungszertifikat, 3 PDF. */
	private final int signType;

	private final JTextArea documentsArea = new JTextArea();
	private final TextLabel signerLabel = new TextLabel();
	private final TextLabel pinLabel = new TextLabel();
	private final JPasswordField pinField = new JPasswordField();
	private final TextLabel statusLabel = new TextLabel();

	public SignDialog(int signType) {
		this.signType = signType;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		SigningSession session = signingContext.getSession();
		// The header text id rises with the sign type but stops at 3, e.g. type 5 uses 10090043,
		// the same as type 3.
		addHeader(getLocalizedText(10090040 + Math.min(signType, 3)));

		StringBuilder text = new StringBuilder();
		SignatureRecord[] records = signingContext.getSignatureRecords();
		for (int i = 0; i < records.length; i++) {
			SignatureRecord record = records[i];
			// The label falls back from the file name to the URL to a numbered default, e.g. a
			// third record with neither becomes label 10090044 followed by 3.
			String name = null != record.getDocumentFileName() ? record.getDocumentFileName() : null != record.getDocumentUrl() ? record.getDocumentUrl() : getLocalizedText(10090044) + " " + (i + 1);
			text.append(name);
			if (null != record.getDocument())
				text.append(" (").append(record.getDocument().length).append(' ').append(getLocalizedText(10090045)).append(')');
			if (null != record.getOldSignature())
				text.append(", ").append(getLocalizedText(10090046));
			text.append('\n');
		}
		documentsArea.setName("documents");
		documentsArea.setText(text.toString());
		documentsArea.setEditable(false);
		documentsArea.setFont(textFont);
		JScrollPane scroll = new JScrollPane(documentsArea);
		scroll.setBounds(15, 85, 535, 150);
		add(scroll);

		SignatureUnit unit = session.getSelectedSignUnit();
		signerLabel.setText(getLocalizedText(10090047) + " " + (null == unit ? "-" : unit.getName()));
		signerLabel.setBounds(15, 245, 535, 20);
		add(signerLabel);

		// Starts as true, so the PIN field still appears when the card cannot be asked.
		boolean hasPin = true;
		try {
			hasPin = session.getCard().hasPin();
		} catch (CardException e) {
			Log.exception(e);
		}
		pinLabel.setText(getLocalizedText(10090048));
		pinLabel.setBounds(15, 280, 120, 24);
		pinLabel.setLabelFor(pinField);
		pinLabel.setVisible(hasPin);
		add(pinLabel);
		pinField.setName("pin");
		pinField.setBounds(140, 280, 160, 24);
		pinField.setVisible(hasPin);
		// Pressing Enter in the PIN field acts like the next button and so runs onNext.
		pinField.addActionListener(e -> nextButton.doClick());
		add(pinField);
		statusLabel.setName("status");
		statusLabel.setForeground(Color.red);
		statusLabel.setBounds(15, 315, 535, 40);
		add(statusLabel);
		defaultComponent = hasPin ? pinField : nextButton;
	}

	@Override
	public void onShow() {
		super.onShow();
		nextButton.setText(getLocalizedText(10090049));
		setFocusTo(getDefaultFocusComponent());
	}

	/**
	 * Signiert alle Eintraege; geht nur bei Erfolg weiter.
	 */
	@Override
	protected boolean onNext() {
		// The PIN is turned into UTF-8 bytes for the signer, and its char array is blanked
		// straight after.
		char[] pin = pinField.getPassword();
		byte[] pinBytes = new String(pin).getBytes(StandardCharsets.UTF_8);
		Arrays.fill(pin, ' ');
		try {
			signingContext.sign(pinBytes);
			return true;
		} catch (PinException e) {
			Log.warn("PIN refused: " + e.getMessage());
			// Status 0x6983 selects message 10090514 instead of the general refusal text 10090050.
			statusLabel.setText(getLocalizedText(0x6983 == e.getStatus() ? 10090514 : 10090050));
		} catch (CardException | SecSignerException e) {
			Log.exception(e);
			statusLabel.setText("<html>" + getLocalizedText(10090051) + " " + e.getMessage() + "</html>");
		} finally {
			// Also runs on success, so the PIN bytes are zeroed before any result leaves the
			// method.
			Arrays.fill(pinBytes, (byte) 0);
		}
		// Reached only on failure: the field is emptied and focused, and returning false keeps the
		// page open for another try.
		pinField.setText("");
		setFocusTo(pinField);
		return false;
	}
}
