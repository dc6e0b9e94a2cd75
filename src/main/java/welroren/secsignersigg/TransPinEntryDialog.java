package welroren.secsignersigg;

/**
 * Die Seite fuer eine Karte, die noch durch ihre Transport-PIN geschuetzt ist: von hier aendert der
 * Benutzer die Transport-PIN und entsperrt dann die Karte, was die Sequenz beendet.
 */
public class TransPinEntryDialog extends PinDialog {
	private static final long serialVersionUID = 1L;

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090545));
		TextLabel hint = new TextLabel();
		hint.setName("transportHint");
		hint.setText("<html>" + getLocalizedText(10090546) + "</html>");
		hint.setBounds(15, 85, 535, 60);
		add(hint);
		addButton("changeTransportPin", 10090510, 15, 155, "ChangeTransPin");
		addStatus(195);
	}

	@Override
	public void onShow() {
		super.onShow();
		// This is set after super.onShow, so this label is what the next button keeps.
		nextButton.setText(getLocalizedText(10090547));
	}

	/**
	 * Entsperrt die Karte und beendet die Sequenz mit ihren Zertifikaten; einen Fehler der Karte
	 * zeigt die Seite.
	 */
	@Override
	protected boolean onNext() {
		try {
			pinController.unlockTransportPin();
			finishWithCertificates();
		} catch (CardException e) {
			showTransportPinError(e);
		}
		// Always false, so the page never advances on its own. Success ends the sequence through
		// finishWithCertificates, and a card error keeps the page open.
		return false;
	}
}
