package welroren.secsignersigg;

import java.awt.Color;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.swing.JPasswordField;

import welroren.secsignerext.Log;
import welroren.secsignerext.MessageResources;

/**
 * Grundlage der PIN-Seiten (DialogController): Eingabefelder fuer PINs, die Zeile mit dem
 * Fehlertext der Karte und ihrem Fehlbedienungszaehler, und das Ende der Sequenz ueber die
 * Kartensteuerung.
 */
public abstract class PinDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	/** Der Fehlertext der Karte und die verbleibenden Versuche. */
	protected final TextLabel statusLabel = new TextLabel();

	/**
	 * Setzt ein PIN-Feld mit seiner Beschriftung auf die Hoehe y.
	 */
	protected JPasswordField addPinField(String name, int textId, int y) {
		TextLabel label = new TextLabel();
		label.setText(getLocalizedText(textId));
		// The label sits left at x 15, the field on the same row at x 220.
		label.setBounds(15, y, 200, 24);
		add(label);
		JPasswordField field = new JPasswordField();
		field.setName(name);
		field.setBounds(220, y, 160, 24);
		label.setLabelFor(field);
		add(field);
		return field;
	}

	/**
	 * Setzt einen Knopf an (x, y), der zur Seite mit der Panel-ID fuehrt (null: zu keiner).
	 */
	protected IconButton addButton(String name, int textId, int x, int y, final String panelId) {
		IconButton button = ButtonFactory.createButton("gfx/b_" + name + "_off.gif", "gfx/b_" + name + "_on.gif", getLocalizedText(textId), 200);
		button.setName(name);
		button.setLocation(x, y);
		if (null != panelId)
			button.addActionListener(e -> getHost().showPanel(panelId));
		add(button);
		return button;
	}

	/**
	 * Setzt die Zeile fuer Fehlertexte auf die Hoehe y.
	 */
	protected void addStatus(int y) {
		statusLabel.setName("status");
		statusLabel.setForeground(Color.red);
		statusLabel.setBounds(15, y, 535, 40);
		add(statusLabel);
	}

	/**
	 * @return die verbleibenden Versuche der PIN (0 die eigene, 1 die Utility-, 2 die
	 *         Entschluesselungs-PIN), wie die Karte sie meldet; leer, wenn sie keine meldet.
	 */
	protected String getRetryText(int pinType) {
		int retries = pinController.getPinRetryCount(pinType);
		// A negative count means the card reports none. The empty text then makes showStatus show
		// one line only.
		if (retries < 0)
			return "";
		if (retries == 0)
			return getLocalizedText(10090514);
		return MessageResources.format(10090513, retries, pinController.getPinMaxRetries(pinType));
	}

	/**
	 * Zeigt den Fehlertext der Karte mit den verbleibenden Versuchen der PIN.
	 */
	protected void showCardError(CardException e, int pinType) {
		Log.warn("Card refused: " + e.getMessage());
		showStatus(e.getMessage(), getRetryText(pinType));
	}

	/**
	 * Zeigt einen Fehler der Karte bei der Transport-PIN mit den verbleibenden Versuchen aus ihren
	 * Statusbytes (63 Cx); ist die Transport-PIN gesperrt (69 83), kommt die Seite, die das sagt.
	 */
	protected void showTransportPinError(CardException e) {
		// Errors other than PinException give status 0, so no count is shown.
		int status = e instanceof PinException ? ((PinException) e).getStatus() : 0;
		if (0x6983 == status)
			getHost().showPanel("TransportPINBlocked");
		else
			showStatus(e.getMessage(), 0x63C0 == (status & 0xFFF0) ? MessageResources.format(10090533, status & 0x0F) : "");
	}

	protected void showStatus(String text, String details) {
		// HTML lets the label break the details onto a second line.
		statusLabel.setText("<html>" + text + (details.isEmpty() ? "" : "<br>" + details) + "</html>");
	}

	/**
	 * @return die PIN des Feldes als UTF-8-Text; das Feld wird geleert.
	 */
	protected static String take(JPasswordField field) {
		// The field is emptied right after reading, so the PIN does not stay in it.
		String pin = new String(field.getPassword());
		field.setText("");
		return pin;
	}

	/**
	 * Beendet die Sequenz mit den Zertifikaten der Karte. Lassen sie sich erst nach der PIN lesen,
	 * geht es zur PIN-Eingabe.
	 */
	protected void finishWithCertificates() {
		X509Certificate[] certificates = pinController.getSession().getCertificates();
		// Null means the certificates can be read only after the PIN. An empty array finishes with
		// no certificate.
		if (null == certificates) {
			getHost().showPanel("PinEntry");
			return;
		}
		try {
			pinController.onOk(null, null, certificates.length == 0 ? null : certificates[0].getEncoded());
		} catch (CertificateEncodingException e) {
			showStatus(e.toString(), "");
		}
	}
}
