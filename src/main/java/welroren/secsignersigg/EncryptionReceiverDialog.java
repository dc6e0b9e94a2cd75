/*
 * Lists the subject names of the context's cipher certificates. When the user moves on, it
 * encrypts the records through the signing context, and a failure is shown in red below the list.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.security.cert.X509Certificate;

import javax.swing.JList;
import javax.swing.JScrollPane;

import welroren.secsignerext.Log;

/**
 * Die letzte Seite der Signatur-Sequenz: sie zeigt die Empfaenger, fuer die Signaturen und
 * Dokumente verschluesselt werden, und verschluesselt sie beim Fertigstellen.
 */
public class EncryptionReceiverDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final JList<String> receiverList = new JList<>();
	private final TextLabel statusLabel = new TextLabel();

	@Override
	public void initComponents() {
		super.initComponents();
		X509Certificate[] receivers = signingContext.getCipherCertificates();
		// The header text differs for an empty receiver array and for one or more receivers.
		addHeader(getLocalizedText(receivers.length > 0 ? 10090060 : 10090061));
		String[] names = new String[receivers.length];
		for (int i = 0; i < receivers.length; i++)
			names[i] = receivers[i].getSubjectX500Principal().getName();
		receiverList.setName("receivers");
		receiverList.setListData(names);
		JScrollPane scroll = new JScrollPane(receiverList);
		scroll.setBounds(15, 85, 535, 220);
		scroll.getViewport().setBackground(Color.white);
		add(scroll);
		statusLabel.setName("status");
		statusLabel.setForeground(Color.red);
		statusLabel.setBounds(15, 315, 535, 40);
		add(statusLabel);
	}

	@Override
	protected boolean onNext() {
		// Returns true only when encryptRecords completes without a SecSignerException. Otherwise
		// it logs the error and returns false.
		try {
			signingContext.encryptRecords();
			return true;
		} catch (SecSignerException e) {
			Log.exception(e);
			// The html wrapping lets the localized prefix plus the exception message wrap within
			// the label's 40-pixel height.
			statusLabel.setText("<html>" + getLocalizedText(10090062) + " " + e.getMessage() + "</html>");
			return false;
		}
	}
}
