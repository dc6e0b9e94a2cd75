/*
 * Shows, read-only, the OCSP response held by the selected result of the session's signature
 * check, decoded with Bouncy Castle into text. The text gives the production time and the
 * responder certificate subject when present. Then, for each single response, it gives the serial
 * number in hex, the status and the thisUpdate time. Without a response a localized text is shown
 * instead; on a decoding error the exception message is appended to whatever text was already
 * built.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

import welroren.secsignerext.OcspResponse;

/**
 * Die OCSP-Auskunft zum Zertifikat einer Signatur (Pruef-Sequenz): die Antwort, mit der die
 * Pruefung die Sperrung des Unterzeichnerzertifikats geprueft hat.
 */
public class OcspDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final JTextArea ocspArea = new JTextArea();

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(91000054));
		ocspArea.setName("ocsp");
		ocspArea.setEditable(false);
		ocspArea.setFont(textFont);
		JScrollPane scroll = new JScrollPane(ocspArea);
		scroll.setBounds(15, 85, 535, 260);
		add(scroll);
	}

	@Override
	public void onShow() {
		super.onShow();
		SignatureCheck check = signingContext.getSession().getSignatureCheck();
		// check.selected indexes check.results and must be in range.
		OcspResponse response = check.results[check.selected].getOcspResponse();
		if (null == response) {
			ocspArea.setText(getLocalizedText(60005006));
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		StringBuilder text = new StringBuilder();
		try {
			// The cast assumes a basic response; any other response type throws, and the catch
			// below handles it.
			BasicOCSPResp basic = (BasicOCSPResp) new OCSPResp(response.getEncoded()).getResponseObject();
			text.append(getLocalizedText(10090336)).append(' ').append(format.format(basic.getProducedAt())).append('\n');
			if (null != response.getResponderCertificate())
				text.append(getLocalizedText(10090337)).append(' ').append(response.getResponderCertificate().getSubject()).append('\n');
			for (SingleResp single : basic.getResponses()) {
				Object status = single.getCertStatus();
				// Serial number in uppercase hex, for example 4660 becomes "1234".
				text.append('\n').append(getLocalizedText(60001030)).append(": ").append(single.getCertID().getSerialNumber().toString(16).toUpperCase()).append('\n');
				text.append(getLocalizedText(10090338)).append(' ');
				// A revoked status adds its revocation time, and an unknown status gets its own
				// text. Everything else, which includes a good status, gets the third text.
				if (status instanceof RevokedStatus)
					text.append(getLocalizedText(60006026)).append(' ').append(format.format(((RevokedStatus) status).getRevocationTime()));
				else
					text.append(getLocalizedText(status instanceof UnknownStatus ? 10090305 : 60004004));
				text.append('\n').append(getLocalizedText(10090339)).append(' ').append(format.format(single.getThisUpdate())).append('\n');
			}
		} catch (Exception e) {
			// Text built before the failure is kept, and the message follows it.
			text.append(e.getMessage());
		}
		ocspArea.setText(text.toString());
	}
}
