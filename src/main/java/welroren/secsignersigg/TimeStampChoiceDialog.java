package welroren.secsignersigg;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * Die Wahl eines Zeitstempels fuer die Signatur: keiner (weiter zur naechsten Seite der Sequenz),
 * einer fuer das Dokument (DlgTimeStampRFC3161) oder einer fuer die Signatur
 * (DlgTimeStampRFC3161Sig).
 */
public class TimeStampChoiceDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final JRadioButton noneButton = new JRadioButton();
	private final JRadioButton documentButton = new JRadioButton();
	private final JRadioButton signatureButton = new JRadioButton();
	private String withoutTimeStampId;

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090403));
		ButtonGroup group = new ButtonGroup();
		JRadioButton[] buttons = { noneButton, documentButton, signatureButton };
		String[] names = { "noTimeStamp", "documentTimeStamp", "signatureTimeStamp" };
		// In button order: none, document, signature.
		int[] texts = { 10090402, 10090400, 10090401 };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setName(names[i]);
			buttons[i].setText(getLocalizedText(texts[i]));
			buttons[i].setOpaque(false);
			// Rows 30 pixels apart from y = 95: 95, 125, 155.
			buttons[i].setBounds(30, 95 + 30 * i, 500, 24);
			group.add(buttons[i]);
			add(buttons[i]);
		}
		noneButton.setSelected(true);
	}

	@Override
	public void setNextPanelId(String id) {
		super.setNextPanelId(id);
		// Only the first id is kept, as the target when no time stamp is chosen.
		if (null == withoutTimeStampId)
			withoutTimeStampId = id;
	}

	/**
	 * Geht zur Seite des gewaehlten Zeitstempels, ohne Zeitstempel zur gesetzten naechsten Seite.
	 */
	@Override
	protected boolean onNext() {
		// The super call leaves withoutTimeStampId unchanged, so going back and choosing again
		// still finds the original target.
		super.setNextPanelId(documentButton.isSelected() ? "DlgTimeStampRFC3161" : signatureButton.isSelected() ? "DlgTimeStampRFC3161Sig" : withoutTimeStampId);
		return true;
	}
}
