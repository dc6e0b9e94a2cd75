/*
 * Lists the session's attribute entries and lets the user read an attribute certificate into them,
 * view an entry's details or remove an entry. initComponents lays out the list and three buttons
 * at fixed pixel positions and routes all clicks through one ButtonListener, which dispatches on
 * the event source. onShow fetches the host's session before the first refreshList, and each
 * change rebuilds the list. Message dialogs go through the session fetched in onShow, while
 * entries are read from the session of the signing context.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Log;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Dieser Dialog zeigt eine Liste der Eintraege an. Ueber einen Button kann der Unterzeichner ein
 * Attributzertifikat laden.
 */
public class SignatureListDialog extends BaseDialog {

	private IconButton attrCertButton;
	private IconButton sigDetailsButton;
	private IconButton deleteButton;

	/**
	 * Captured in onShow and used only to show message dialogs, so the handlers that report errors
	 * need onShow to have run first.
	 */
	private SigningSession signingSession;

	TextLabel infoLabel = new TextLabel();
	TextLabel hintLabel = new TextLabel();
	ImageLabel arrowImage = new ImageLabel();
	JList signatureList = new JList();
	JScrollPane listScroll = new JScrollPane();

	@Override
	public void initComponents() {
		super.initComponents();

		// With a null layout every child is placed by pixels; for example, the list spans x 15 to
		// 380, which leaves the buttons at x 400 clear of it.
		setLayout(null);

		ButtonFactory btnFactory = ButtonFactory.getButtonFactory();

		attrCertButton = ButtonFactory.createButton("gfx/b_attributzertifikat_lesen_off.gif", "gfx/b_attributzertifikat_lesen_on.gif", getLocalizedText(91000004), 162);
		sigDetailsButton = ButtonFactory.createButton("gfx/b_signaturzertifikatdetails_off.gif", "gfx/b_signaturzertifikatdetails_on.gif", getLocalizedText(91000027), 162);
		deleteButton = ButtonFactory.createButton("gfx/b_aus_liste_loeschen_off.gif", "gfx/b_aus_liste_loeschen_on.gif", getLocalizedText(91000005), 162);

		listScroll.setBounds(15, 117, 365, 206);
		listScroll.getViewport().add(signatureList);
		listScroll.setBackground(Color.white);
		add(listScroll);

		attrCertButton.setLocation(400, 117);
		add(attrCertButton);
		sigDetailsButton.setLocation(400, 283);
		sigDetailsButton.setLabel(getLocalizedText(10010002));
		add(sigDetailsButton);
		infoLabel.setText(getLocalizedText(10010003));
		infoLabel.setFont(headerFont);
		infoLabel.setBounds(15, 47, 535, 58);
		add(infoLabel);
		deleteButton.setLocation(400, 305);
		add(deleteButton);
		hintLabel.setFont(hintFont);
		hintLabel.setBounds(15, 335, 535, 48);
		hintLabel.setText(getLocalizedText(10010005));
		add(hintLabel);
		arrowImage.setBounds(0, 48, 13, 11);
		add(arrowImage);

		infoLabel.setForeground(textColor);
		hintLabel.setForeground(textColor);
		attrCertButton.setMnemonic('R');
		sigDetailsButton.setMnemonic('D');
		deleteButton.setMnemonic('L');

		arrowImage.setImageSource(btnFactory);
		arrowImage.setImagePath("gfx/pfeil.gif");

		ButtonListener buttonListener = new ButtonListener();
		attrCertButton.addActionListener(buttonListener);
		sigDetailsButton.addActionListener(buttonListener);
		deleteButton.addActionListener(buttonListener);
	}

	@Override
	public void onShow() {
		// Taken before super.onShow and refreshList, so any error message during the refresh has a
		// session to use.
		signingSession = getHost().getSigningSession();

		super.onShow();
		refreshList();
		setFocusTo(attrCertButton);
	}

	private final SigningContext getSigningContext() {
		return (SigningContext) super.getContext();
	}

	private final void onAttrCertClicked(ActionEvent e) {
		SigningSession signSession = getSigningContext().getSession();
		try {
			if (null != signSession.readAttributeCertificate())
				refreshList();
		} catch (SecSignerException ex) {
			// Status 4035 gets its own message; any other failure shows a generic text followed by
			// the exception message.
			if (ex.getStatus() == 4035)
				signingSession.getMessageDialogs().createMessage(getDialogParent(), getLocalizedText(90000067)).setVisible(true);
			else
				signingSession.getMessageDialogs().createMessage(getDialogParent(), getLocalizedText(92000502)+ ": " + ex.getMessage()).setVisible(true);
			setFocusTo(getDefaultFocusComponent());
		}
	}

	private final void onSigDetailsClicked(ActionEvent e) {
		SigningSession signSession = getSigningContext().getSession();
		String signUnitData = null;
		try {
			// Details need a selected row. The row index is used directly as the attribute entry
			// index, which matches because refreshList builds one row per entry, in order.
			int entryIndex = signatureList.getSelectedIndex();
			if (entryIndex >= 0) {
				SignUnit signUnit = signSession.getAttributeEntry(entryIndex);
				signUnitData = signUnit.toString();
			} else
				signingSession.getMessageDialogs().createMessage(getDialogParent(), getLocalizedText(90000027)).setVisible(true);
		} catch (Exception ex) {
			Log.exception(ex);
			String msg = getLocalizedText(90000018) + ex.getMessage();
			signingSession.getMessageDialogs().createMessage(getDialogParent(), msg).setVisible(true);
		}
		setFocusTo(getDefaultFocusComponent());
		if (null != signUnitData) {
			String caption = getLocalizedText(91000047);
			showTextDialog(caption, signUnitData, null);
		}
	}

	private final void refreshList() {
		SigningSession signSession = getSigningContext().getSession();
		try {
			signatureList.removeAll();
			Vector infoList = signSession.getAttributeEntries();
			// A null result means no entries: the list is emptied and the details and delete
			// buttons are hidden. A non-null vector, even an empty one, makes them visible.
			final boolean signatureFound = null != infoList;
			Vector signList = new Vector();
			if (signatureFound)
				for (int i = 0; i < infoList.size(); i++) {
					SignUnit signatureInfo =  signSession.getAttributeEntry(i);
					// Each row reads as the localized prefix plus the entry number, followed by ":
					// name" when the entry has a name.
					String sigLine = getLocalizedText(10010007) + signatureInfo.getNumber();
					String name = signatureInfo.getName();
					if (null != name) {
						signList.addElement(sigLine + ": " + name);
					} else
						signList.addElement(sigLine);
				}
			signatureList.setListData(signList);
			sigDetailsButton.setVisible(signatureFound);
			deleteButton.setVisible(signatureFound);
			if (signatureFound) {
				// Selects the newest row; for example, with three entries that is row 2.
				signatureList.setSelectedIndex(signList.size() - 1);
				setFocusTo(getDefaultFocusComponent());
			}
		} catch (Exception ex) {
			signingSession.getMessageDialogs().createMessage(getDialogParent(), getLocalizedText(90000018) + ex.getMessage()).setVisible(true);
		}
	}

	private final void onDeleteClicked(ActionEvent e) {
		SigningSession signSession = getSigningContext().getSession();
		int entryIndex = signatureList.getSelectedIndex();
		if (entryIndex >= 0) {
			// The selected index is passed straight to the session, then the list is rebuilt so
			// that rows and entry indices stay aligned.
			signSession.removeAttributeEntry(entryIndex);
			refreshList();
		} else {
			signingSession.getMessageDialogs().createMessage(getDialogParent(), getLocalizedText(90000027)).setVisible(true);
			setFocusTo(signatureList);
		}
	}

	private final void onListClicked(ActionEvent e) {
		onSigDetailsClicked(null);
	}

	class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();

			if (source == attrCertButton)
				onAttrCertClicked(e);
			else if (source == sigDetailsButton)
				onSigDetailsClicked(e);
			else if (source == deleteButton)
				onDeleteClicked(e);
			else if (source == signatureList)
				onListClicked(e);
		}
	}
}
