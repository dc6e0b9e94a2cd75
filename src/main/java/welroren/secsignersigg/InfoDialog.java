/*
 * Builds one HTML text from the SecSigner version, the card name, the selected sign unit and the
 * signing certificate's subject. It hands that text to the CertificateView as its fallback text.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Version;

/**
 * Die Info-Seite, die ueber die Sequenz gelegt wird: Version des SecSigners, Karte, gewaehlte
 * Signiereinheit und das zuletzt verwendete Zertifikat.
 */
public class InfoDialog extends CertificateView {
	private static final long serialVersionUID = 1L;

	public InfoDialog(int width, int height) {
		super(width, height);
	}

	@Override
	public void initComponents() {
		super.initComponents();
		SigningSession session = signingContext.getSession();
		StringBuilder text = new StringBuilder("<html><body>");
		text.append("<b>SecSigner ").append(Version.getVersion()).append("</b><br>");
		// A CardException does not abort the page: its message takes the place of the card line.
		try {
			text.append(getLocalizedText(10090036)).append(' ').append(session.getCard().getInfo().getName()).append("<br>");
		} catch (CardException e) {
			text.append(e.getMessage()).append("<br>");
		}
		// The unit line and the certificate line are left out while the session has no selected
		// unit or no signing certificate.
		if (null != session.getSelectedSignUnit())
			text.append(getLocalizedText(10090047)).append(' ').append(session.getSelectedSignUnit().getName()).append("<br>");
		if (null != session.getSigningCertificate())
			text.append(getLocalizedText(10090065)).append(' ').append(session.getSigningCertificate().getSubjectX500Principal().getName()).append("<br>");
		setFallbackText(text.append("</body></html>").toString());
	}
}
