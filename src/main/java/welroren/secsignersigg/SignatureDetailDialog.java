package welroren.secsignersigg;

/**
 * Die Einzelheiten einer geprueften Signatur als Text (Pruef-Sequenz): das Zertifikat des
 * Unterzeichners und seine Kette; die Signatur laesst sich speichern.
 */
public class SignatureDetailDialog extends CertificateView {
	private static final long serialVersionUID = 1L;

	public SignatureDetailDialog(int width, int height) {
		super(width, height);
	}

	@Override
	public void onShow() {
		// The base view is prepared before the name and texts are set.
		super.onShow();
		setName("signatureDetail");
		SignatureCheck check = signingContext.getSession().getSignatureCheck();
		StringBuilder text = new StringBuilder("<html>");
		// This reads the signature chosen on the check pages, so check must have run for the
		// record shown.
		for (VerificationMessage message : check.results[check.selected].getReport()) {
			// die Angaben zum Unterzeichner (1000-1040) und die Zertifikate der Kette
			if (message.getCode() >= 1000 && message.getCode() <= 1040 && null != message.getValueText(null))
				text.append("<b>").append(message.getText(null)).append(":</b> ").append(StringEncoding.escapeHtml(message.getValueText(null))).append("<br>");
		}
		setFallbackText(text.append("</html>").toString());
		// There is no subject name for a check without a container, or when the signer certificate
		// is missing.
		setSignature(check.record.getSignature(), null == check.container || null == check.container.getSignerCertificate(check.selected) ? null
				: check.container.getSignerCertificate(check.selected).getCertificateInfo().getSubjectName());
	}
}
