/*
 * Shows the result of checking one signature. Each time the page is shown, it reads the session's
 * signature check, takes the result at the selected index and fills a headline label and a
 * read-only HTML report pane from that result's report. Three buttons below the report switch the
 * host to other panels by id. Details is enabled only when there are results, and OCSP only when
 * the chosen result also carries an OCSP response.
 */
package welroren.secsignersigg;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Das Ergebnis der Pruefung einer Signatur (Pruef-Sequenz): der Status und der Pruefbericht, mit
 * dem Weg zu den Einzelheiten, dem Dokument und der OCSP-Auskunft.
 */
public class VerifySignatureDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final TextLabel resultLabel = new TextLabel();
	private final JEditorPane reportPane = new JEditorPane();
	private IconButton detailsButton;
	private IconButton ocspButton;

	@Override
	public void initComponents() {
		super.initComponents();
		resultLabel.setName("result");
		resultLabel.setFont(headerFont);
		resultLabel.setForeground(textColor);
		resultLabel.setBounds(15, 50, 535, 30);
		add(resultLabel);
		reportPane.setName("report");
		reportPane.setEditorKit(new SafeHtmlEditorKit(false));
		reportPane.setContentType("text/html");
		reportPane.setEditable(false);
		// The report names its charset; the text is already decoded.
		reportPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		JScrollPane scroll = new JScrollPane(reportPane);
		scroll.setBounds(15, 85, 535, 240);
		add(scroll);
		detailsButton = button("details", 91000008, 15, "VerifySigDetail");
		add(detailsButton);
		add(button("showDocument", 10270013, 160, "DlgShowDocument"));
		ocspButton = button("ocsp", 91000054, 305, "DlgOCSP");
		add(ocspButton);
	}

	/**
	 * All three buttons share one graphic, a width of 140 and y 335; with x at 15, 160 and 305
	 * they sit 5 pixels apart. A click only asks the host to show the panel with the given id.
	 */
	private IconButton button(String name, int text, int x, final String panelId) {
		IconButton button = ButtonFactory.createButton("gfx/b_details_off.gif", "gfx/b_details_on.gif", getLocalizedText(text), 140);
		button.setName(name);
		button.setLocation(x, 335);
		button.addActionListener(e -> getHost().showPanel(panelId));
		return button;
	}

	@Override
	public void onShow() {
		super.onShow();
		SignatureCheck check = signingContext.getSession().getSignatureCheck();
		detailsButton.setEnabled(check.results.length > 0);
		// With no results the page shows a fixed message, empties the report and returns before
		// any result is indexed.
		if (0 == check.results.length) {
			resultLabel.setText(getLocalizedText(60006038));
			reportPane.setText("");
			ocspButton.setEnabled(false);
			return;
		}
		VerificationResult result = check.results[check.selected];
		// The headline is the text of the report's third entry (index 2), without its value.
		resultLabel.setText(result.getReport().get(2).getText(null));
		reportPane.setText(SignatureVerifier.buildHtmlReport(result.getReport(), "de"));
		// Moving the caret to the start scrolls the pane to the top of the new report.
		reportPane.setCaretPosition(0);
		ocspButton.setEnabled(null != result.getOcspResponse());
	}
}
