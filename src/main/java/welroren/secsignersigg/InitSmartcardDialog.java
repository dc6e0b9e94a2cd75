/*
 * Shows card, reader and certificate details and the state of one PIN type at a time. The type is
 * picked from a combo box filled with those of types 0 to 2 that the controller names. The
 * controller's mode holds the picked type. Each change of the box or of a PIN state reruns
 * showPinState, which updates the label and the buttons. onNext always returns false and itself
 * routes to the transport PIN page or finishes with the certificates.
 */
package welroren.secsignersigg;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Die erste Seite der PIN-Sequenz: die Karte, ihre Zertifikate und der Zustand ihrer PINs, mit
 * Knoepfen zu den PIN-Seiten, die die Kartensteuerung erlaubt. Fertig beendet die Sequenz mit den
 * Zertifikaten; eine Karte mit Transport-PIN wird vorher entsperrt.
 */
public class InitSmartcardDialog extends PinDialog {
	private static final long serialVersionUID = 1L;

	private final TextLabel cardLabel = new TextLabel();
	private final JTextArea certificateArea = new JTextArea();
	private final JComboBox<String> pinTypeBox = new JComboBox<>();
	/**
	 * Maps combo box positions to PIN types. If type 1 has no name, the list is [0, 2], so box
	 * index 1 stands for type 2.
	 */
	private final List<Integer> pinTypes = new ArrayList<>();
	private final TextLabel pinLabel = new TextLabel();
	private IconButton changeButton;
	private IconButton unblockButton;
	private IconButton transportButton;
	private IconButton stateButton;

	@Override
	public void initComponents() {
		super.initComponents();
		pinController.setPinOperationsEnabled(true);
		addHeader(getLocalizedText(10090500));
		cardLabel.setName("card");
		cardLabel.setBounds(15, 80, 535, 40);
		add(cardLabel);
		certificateArea.setName("certificates");
		certificateArea.setEditable(false);
		certificateArea.setFont(textFont);
		JScrollPane scroll = new JScrollPane(certificateArea);
		scroll.setBounds(15, 125, 535, 80);
		add(scroll);

		for (int type = 0; type < 3; type++) {
			String name = pinController.getPinName(type);
			if (null != name) {
				pinTypes.add(type);
				pinTypeBox.addItem(name);
			}
		}
		pinTypeBox.setName("pinType");
		pinTypeBox.setBounds(15, 215, 200, 24);
		pinTypeBox.addActionListener(e -> {
			// Math.max turns a missing selection (index -1) into the first listed type.
			pinController.setMode(pinTypes.get(Math.max(0, pinTypeBox.getSelectedIndex())));
			showPinState();
		});
		add(pinTypeBox);
		pinLabel.setName("pinState");
		pinLabel.setBounds(225, 215, 325, 24);
		add(pinLabel);

		changeButton = addButton("changePin", 10090508, 15, 250, "ChangePin");
		unblockButton = addButton("unblockPin", 10090509, 225, 250, "UnblockWithPuk");
		transportButton = addButton("changeTransportPin", 10090510, 15, 280, "ChangeTransPin");
		stateButton = addButton("pinActivation", 10090511, 225, 280, null);
		stateButton.addActionListener(e -> {
			// The type is read at click time, so the toggle acts on the PIN currently picked. The
			// new state is the negation of the current one.
			int type = pinController.getMode();
			try {
				pinController.changePinState(type, !pinController.isPinActive(type));
				showPinState();
			} catch (CardException ex) {
				showCardError(ex, type);
			}
		});
		addStatus(315);
	}

	@Override
	public void onShow() {
		super.onShow();
		SigningSession session = pinController.getSession();
		try {
			CardInfo info = session.getCard().getInfo();
			StringBuilder text = new StringBuilder("<html>").append(getLocalizedText(10090501)).append(' ').append(info.getName());
			if (null != info.getNumber())
				text.append(", ").append(getLocalizedText(10090502)).append(' ').append(info.getNumber());
			if (null != info.getReaderName())
				text.append("<br>").append(getLocalizedText(10090503)).append(' ').append(info.getReaderName()).append(' ').append(info.getReaderFirmwareVersion());
			cardLabel.setText(text.append("</html>").toString());
		} catch (CardException e) {
			cardLabel.setText(e.getMessage());
		}
		X509Certificate[] certificates = session.getCertificates();
		StringBuilder text = new StringBuilder();
		// A null certificate array gets a localized placeholder; otherwise each subject name goes
		// on its own line.
		if (null == certificates)
			text.append(getLocalizedText(10090504));
		else
			for (X509Certificate certificate : certificates)
				text.append(certificate.getSubjectX500Principal().getName()).append('\n');
		certificateArea.setText(text.toString());
		// A mode the box does not list is reset to 0 so that indexOf below finds a position. If
		// type 0 is not listed either, indexOf yields -1 and the box shows no selection.
		if (!pinTypes.contains(pinController.getMode()))
			pinController.setMode(0);
		pinTypeBox.setSelectedIndex(pinTypes.indexOf(pinController.getMode()));
		showPinState();
	}

	/**
	 * Zeigt Zustand und Versuche der gewaehlten PIN und gibt die Knoepfe frei, die die
	 * Kartensteuerung fuer sie erlaubt.
	 */
	private void showPinState() {
		int type = pinController.getMode();
		boolean active = pinController.isPinActive(type);
		// A PIN counts as blocked when no retries are left, or, for types 1 and 2, when the
		// controller reports the utility or decryption PIN as blocked. So type 1 with retries left
		// but a blocked utility PIN is still blocked.
		boolean blocked = pinController.getPinRetryCount(type) == 0 || type == 1 && pinController.isUtilityPinBlocked() || type == 2 && pinController.isDecryptionPinBlocked();
		String retries = getRetryText(type);
		// The retry text is appended after a comma only when it is not empty.
		pinLabel.setText(getLocalizedText(active ? 10090505 : 10090506) + (retries.isEmpty() ? "" : ", " + retries));
		// A blocked PIN disables change and activation, and the unblock button is enabled exactly
		// when the PIN is blocked. Transport visibility does not depend on the type.
		changeButton.setEnabled(pinController.isPinOperationAllowed(type) && !blocked);
		unblockButton.setEnabled(blocked);
		transportButton.setVisible(pinController.hasTransportPin());
		stateButton.setText(getLocalizedText(active ? 10090512 : 10090511));
		stateButton.setEnabled(pinController.isInitialisable() && !blocked);
	}

	@Override
	protected boolean onNext() {
		// A card with a transport PIN goes to the transport PIN entry page first instead of
		// finishing.
		if (pinController.hasTransportPin())
			getHost().showPanel("TransPinEntry");
		else
			finishWithCertificates();
		return false;
	}
}
