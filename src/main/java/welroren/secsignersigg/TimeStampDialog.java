package welroren.secsignersigg;

import java.awt.Color;
import java.text.SimpleDateFormat;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.secsignerext.Log;
import welroren.secsignerext.PublicKeyCertificate;
import welroren.secsignerext.TimeStampResponseHolder;

/**
 * Ein Zeitstempel (RFC 3161) fuer das Dokument oder fuer eine Signatur. Die Seite fragt den
 * Zeitstempeldienst der Konfiguration fuer jeden Eintrag und zeigt Zeit und Namen des Dienstes,
 * oder seinen Fehler; die Sequenz geht in beiden Faellen weiter. Der Zeitstempel fuer das Dokument
 * kommt in den timestamp des Eintrags, der fuer die Signatur als unsigniertes Attribut in die
 * neue Signatur.
 */
public class TimeStampDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final String signatureLabel;
	private final boolean inline;
	private final JTextArea timeStampsArea = new JTextArea();
	private final TextLabel statusLabel = new TextLabel();

	/**
	 * @param signatureLabel die Beschriftung der gewaehlten Signatur, oder null
	 * @param inline ob der Zeitstempel in die Signatur kommt
	 */
	public TimeStampDialog(String signatureLabel, boolean inline) {
		this.signatureLabel = signatureLabel;
		this.inline = inline;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		// The header says whether the stamps go into the signatures or onto the document, and
		// names the chosen signature when one is given.
		addHeader(getLocalizedText(inline ? 10090401 : 10090400) + (null != signatureLabel ? " (" + signatureLabel + ")" : ""));
		timeStampsArea.setName("timeStamps");
		timeStampsArea.setEditable(false);
		timeStampsArea.setFont(textFont);
		JScrollPane scroll = new JScrollPane(timeStampsArea);
		scroll.setBounds(15, 85, 535, 220);
		add(scroll);
		statusLabel.setName("status");
		statusLabel.setForeground(Color.red);
		statusLabel.setBounds(15, 315, 535, 40);
		add(statusLabel);
		// The stamps are fetched while the page is being built, so the service is asked once for
		// each initComponents call.
		timeStamp();
	}

	/**
	 * Holt die Zeitstempel fuer alle Eintraege; ein Fehler des Dienstes wird gemeldet.
	 */
	private void timeStamp() {
		TimeStampClient client = new TimeStampClient(signingContext.getSession().getSettings().getTimeStampUrl());
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		StringBuilder text = new StringBuilder();
		SignatureRecord[] records = signingContext.getSignatureRecords();
		// The try encloses the whole loop. A service error stops at that entry, later entries are
		// not stamped, and the text still shows the entries done before it.
		try {
			for (int i = 0; i < records.length; i++) {
				TimeStampResponseHolder answer = inline ? client.stampSignature(records[i]) : client.stampDocument(records[i], signingContext.getDocument(records[i]));
				PublicKeyCertificate tsa = answer.getSignerCertificate();
				// Entries are numbered from 1 for the user.
				text.append(getLocalizedText(10090044)).append(' ').append(i + 1).append(":\n");
				text.append("   ").append(getLocalizedText(10090405)).append(' ').append(format.format(answer.getGenTime())).append('\n');
				// A response without a signer certificate shows "-" instead of the TSA name.
				text.append("   ").append(getLocalizedText(10090406)).append(' ').append(null == tsa ? "-" : tsa.getSubject().getValue()).append('\n');
			}
		} catch (Exception e) {
			Log.exception(e);
			statusLabel.setText("<html>" + getLocalizedText(10090404) + " " + e.getMessage() + "</html>");
		}
		timeStampsArea.setText(text.toString());
	}
}
