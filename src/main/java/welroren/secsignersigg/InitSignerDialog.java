/*
 * Lists the session's sign units for single selection. It keeps the session's sign-unit index and
 * the host's display in step with the list. onShow re-selects the stored index, so the list
 * matches the session. A button switches the host to the attribute certificate page.
 */
package welroren.secsignersigg;

import java.awt.Color;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Die Seite, auf der der Benutzer die Signiereinheit (den Schluessel) waehlt, mit der die Dokumente
 * signiert werden; von hier aus kann er auch Attributzertifikate hinzufuegen.
 */
public class InitSignerDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final TextLabel cardLabel = new TextLabel();
	private final JList<SignatureUnit> unitList = new JList<>();

	@Override
	public void initComponents() {
		super.initComponents();
		SigningSession session = signingContext.getSession();
		addHeader(getLocalizedText(10090035));
		try {
			cardLabel.setText(getLocalizedText(10090036) + " " + session.getCard().getInfo().getName());
		} catch (CardException e) {
			cardLabel.setText(e.getMessage());
		}
		cardLabel.setBounds(15, 85, 535, 20);
		add(cardLabel);
		unitList.setName("signUnits");
		unitList.setListData(session.getSignUnits());
		unitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		unitList.addListSelectionListener(e -> {
			// The check against the stored index skips redundant updates, such as onShow selecting
			// the index the session already holds. The >= 0 check ignores a cleared selection,
			// which has index -1.
			if (unitList.getSelectedIndex() >= 0 && unitList.getSelectedIndex() != session.getSignUnitIndex()) {
				session.setSignUnitIndex(unitList.getSelectedIndex());
				getHost().displaySignUnit(unitList.getSelectedIndex());
			}
		});
		JScrollPane scroll = new JScrollPane(unitList);
		scroll.setBounds(15, 115, 365, 180);
		scroll.getViewport().setBackground(Color.white);
		add(scroll);
		IconButton attributeButton = ButtonFactory.createButton("gfx/b_attributzertifikate_off.gif", "gfx/b_attributzertifikate_on.gif", getLocalizedText(10000010), 162);
		attributeButton.setName("attributeCerts");
		attributeButton.setLocation(395, 115);
		attributeButton.addActionListener(e -> getHost().showPanel("DlgAttributeCert"));
		add(attributeButton);
		defaultComponent = unitList;
	}

	@Override
	public void onShow() {
		super.onShow();
		// This fires the selection listener above, but because the index equals the session's, the
		// listener changes nothing.
		unitList.setSelectedIndex(signingContext.getSession().getSignUnitIndex());
		setFocusTo(unitList);
	}
}
