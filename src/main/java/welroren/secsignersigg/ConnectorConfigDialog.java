/*
 * Edits four connector settings held in the Properties of the session settings. Each showing
 * reloads the fields from that object, and the save button writes the trimmed texts back into the
 * same object.
 */
package welroren.secsignersigg;

import java.util.Properties;

import javax.swing.JTextField;

/**
 * Die Einstellungen des Konnektors (Adresse und Aufrufkontext: Mandant, Clientsystem,
 * Arbeitsplatz), in beiden Sequenzen. Speichern uebernimmt sie in die Konfiguration des SecSigners,
 * wo sie fuer dessen weitere Sequenzen bleiben.
 */
public class ConnectorConfigDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	/** Die Schluessel der Einstellungen in secsigner.properties. */
	private static final String[] KEYS = { "connectorUrl", "connectorMandantId", "connectorClientSystemId", "connectorWorkplaceId" };

	private final JTextField[] fields = new JTextField[KEYS.length];
	private final TextLabel statusLabel = new TextLabel();

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090560));
		// Rows are 35 pixels apart starting at y=90, so row i sits at 90+35i. With four keys the
		// rows end at y=195, the save button sits at y=230 and the status label at y=270.
		for (int i = 0; i < KEYS.length; i++) {
			TextLabel label = new TextLabel();
			label.setText(getLocalizedText(10090561 + i));
			label.setBounds(15, 90 + i * 35, 170, 24);
			add(label);
			fields[i] = new JTextField();
			fields[i].setName(KEYS[i]);
			fields[i].setBounds(190, 90 + i * 35, 360, 24);
			label.setLabelFor(fields[i]);
			add(fields[i]);
		}
		IconButton saveButton = ButtonFactory.createButton("gfx/b_speichern_off.gif", "gfx/b_speichern_on.gif", getLocalizedText(91000009), 110);
		saveButton.setName("save");
		saveButton.setLocation(440, 90 + KEYS.length * 35);
		saveButton.addActionListener(e -> save());
		add(saveButton);
		statusLabel.setName("status");
		statusLabel.setBounds(15, 130 + KEYS.length * 35, 535, 24);
		add(statusLabel);
		defaultComponent = fields[0];
	}

	private Properties getConfig() {
		return getHost().getSigningSession().getSettings().getConfig();
	}

	@Override
	public void onShow() {
		super.onShow();
		Properties config = getConfig();
		for (int i = 0; i < KEYS.length; i++)
			fields[i].setText(config.getProperty(KEYS[i], ""));
		setFocusTo(fields[0]);
	}

	private void save() {
		Properties config = getConfig();
		// Empty text is stored as an empty string, not removed. The change reaches only the
		// in-memory Properties that getConfig returns.
		for (int i = 0; i < KEYS.length; i++)
			config.setProperty(KEYS[i], fields[i].getText().trim());
		statusLabel.setText(getLocalizedText(10090565));
	}
}
