package welroren.secsignersigg;

/**
 * Sagt, dass die Transport-PIN gesperrt ist und die Karte so nicht mehr entsperrt werden kann;
 * Fertig beendet die Sequenz ohne Ergebnis.
 */
public class TransportPinBlockedDialog extends PinDialog {
	private static final long serialVersionUID = 1L;

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090548));
		TextLabel hint = new TextLabel();
		hint.setName("blocked");
		hint.setText("<html>" + getLocalizedText(10090549) + "</html>");
		hint.setBounds(15, 85, 535, 60);
		add(hint);
	}

	@Override
	protected boolean onNext() {
		// Next only cancels the sequence through the controller. False keeps the page from
		// advancing on its own.
		pinController.onCancel();
		return false;
	}
}
