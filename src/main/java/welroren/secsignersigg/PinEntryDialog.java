package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

import javax.swing.JPasswordField;

/**
 * Nimmt die PIN der Karte, wenn sich ihre Zertifikate erst danach lesen lassen, und beendet die
 * Sequenz mit ihnen. Mit der PUK (true) setzt die Seite den Fehlbedienungszaehler der gesperrten
 * PIN zurueck (die PIN bleibt) und fuehrt zur PIN-Eingabe zurueck.
 */
public class PinEntryDialog extends PinDialog {
	private static final long serialVersionUID = 1L;

	private final boolean puk;
	private JPasswordField pinField;
	private IconButton pukButton;

	public PinEntryDialog(boolean puk) {
		this.puk = puk;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		// One page serves PIN and PUK entry; the flag picks the header, the field's name and its
		// label.
		addHeader(getLocalizedText(puk ? 10090541 : 10090540));
		TextLabel retryLabel = new TextLabel();
		retryLabel.setText(getRetryText(0));
		retryLabel.setBounds(15, 85, 535, 24);
		add(retryLabel);
		pinField = addPinField(puk ? "puk" : "pin", puk ? 10090524 : 10090048, 125);
		pinField.addActionListener(e -> nextButton.doClick());
		pukButton = addButton("pukEntry", 10090509, 15, 215, "PukEntry");
		// The PUK button shows only on the PIN page and only at a retry count of 0; -1 (no card or
		// failed lookup) keeps it hidden.
		pukButton.setVisible(!puk && pinController.getPinRetryCount(0) == 0);
		addStatus(165);
		defaultComponent = pinField;
	}

	@Override
	public void onShow() {
		super.onShow();
		setFocusTo(pinField);
	}

	@Override
	protected boolean onNext() {
		String pin = take(pinField);
		try {
			if (puk) {
				// The PUK goes in as the old value with reset set, so type 0 calls setPin; the PIN
				// page is shown again afterwards.
				pinController.changePin(0, pin, "", true, true);
				getHost().showPanel("PinEntry");
			} else {
				pinController.getSession().getCard().verifyPin(pin.getBytes(StandardCharsets.UTF_8));
				finishWithCertificates();
			}
		} catch (CardException e) {
			showCardError(e, 0);
			// The count is read again, so the button appears once this failure has used the last
			// try.
			pukButton.setVisible(!puk && pinController.getPinRetryCount(0) == 0);
			setFocusTo(pinField);
		}
		// Always false; this page moves on by itself through showPanel or finishWithCertificates.
		return false;
	}
}
