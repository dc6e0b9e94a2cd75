package welroren.secsignersigg;

import javax.swing.JPasswordField;

/**
 * Aendert eine PIN der Karte (Modus 0: mit der bisherigen PIN, 1: mit der PUK entsperrt, 2: die
 * Transport-PIN). Welche PIN (eigene, Utility-, Entschluesselungs-PIN), sagt der Modus der
 * Kartensteuerung. Nach dem Aendern geht es zur Kartenseite zurueck.
 */
public class ChangePinDialog extends PinDialog {
	private static final long serialVersionUID = 1L;

	/** 0 aendern, 1 mit der PUK entsperren, 2 Transport-PIN aendern. */
	private final int mode;
	private JPasswordField currentField;
	private JPasswordField newField;
	private JPasswordField repeatField;
	private IconButton unblockButton;

	public ChangePinDialog(int mode) {
		this.mode = mode;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		// The transport PIN (mode 2) is always PIN type 0; the other modes use whichever PIN type
		// the controller is set to.
		int pinType = 2 == mode ? 0 : pinController.getMode();
		addHeader(getLocalizedText(10090520 + mode));
		TextLabel pinLabel = new TextLabel();
		String retries = getRetryText(pinType);
		pinLabel.setText(2 == mode ? getLocalizedText(10090527) : pinController.getPinName(pinType) + (retries.isEmpty() ? "" : ", " + retries));
		pinLabel.setBounds(15, 85, 535, 24);
		add(pinLabel);
		// The mode indexes this array, so it must be 0, 1 or 2; the label text id follows the same
		// offset, e.g. mode 1 gives 10090524.
		currentField = addPinField(new String[] { "oldPin", "puk", "transportPin" }[mode], 10090523 + mode, 125);
		newField = addPinField("newPin", 10090526, 160);
		repeatField = addPinField("repeatPin", 10090530, 195);
		unblockButton = addButton("unblockPin", 10090509, 15, 285, "UnblockWithPuk");
		unblockButton.setVisible(false);
		addStatus(235);
		currentField.addActionListener(e -> newField.requestFocusInWindow());
		newField.addActionListener(e -> repeatField.requestFocusInWindow());
		repeatField.addActionListener(e -> nextButton.doClick());
		defaultComponent = currentField;
		setNextPanelId("DlgInitSmartcard");
	}

	@Override
	public void onShow() {
		super.onShow();
		nextButton.setText(getLocalizedText(10090531));
		setFocusTo(currentField);
	}

	/**
	 * Aendert die PIN; geht nur bei Erfolg weiter. Ist die PIN danach gesperrt, fuehrt ein Knopf
	 * zum Entsperren; ist die Transport-PIN gesperrt, kommt die Seite, die das sagt.
	 */
	@Override
	protected boolean onNext() {
		String current = take(currentField);
		String newPin = take(newField);
		// A mismatch or an empty new PIN is rejected before the card is called, so no retry is
		// used up.
		if (!newPin.equals(take(repeatField)) || newPin.isEmpty()) {
			showStatus(getLocalizedText(10090532), "");
			setFocusTo(currentField);
			return false;
		}
		int pinType = pinController.getMode();
		try {
			if (2 == mode)
				pinController.changeTransportPin(current, newPin);
			else
				pinController.changePin(pinType, current, newPin, 1 == mode, 1 == mode);
			return true;
		} catch (CardException e) {
			if (2 == mode)
				showTransportPinError(e);
			else
				showCardError(e, pinType);
		}
		// The unblock button appears only in mode 0 when the card reports exactly 0 retries left;
		// an unknown count keeps it hidden.
		unblockButton.setVisible(0 == mode && pinController.getPinRetryCount(pinType) == 0);
		setFocusTo(currentField);
		return false;
	}
}
