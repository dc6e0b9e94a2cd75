/*
 * Builds a read-only text with one block per signature record of the signing context. Each block
 * gives the signature's size and format and, where the format allows, its signer, its signer count
 * and its signing time. describe computes the text once, while the components are built, so it
 * shows the records as they stand at that moment. A failure while reading one record is logged and
 * its message is written in that record's place, so the other records are still listed.
 */
package welroren.secsignersigg;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import welroren.secsignerext.Log;

/**
 * Die Seite, die die neuen Signaturen zeigt: je Dokument die Zahl der Unterschriften, den
 * Unterzeichner, die Signaturzeit und die Groesse.
 */
public class ShowSignatureDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final int signType;
	private final JTextArea signaturesArea = new JTextArea();

	/**
	 * @param signType wie bei {@link SignDialog}
	 */
	public ShowSignatureDialog(int signType) {
		this.signType = signType;
	}

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090055));
		signaturesArea.setName("signatures");
		signaturesArea.setEditable(false);
		signaturesArea.setFont(textFont);
		signaturesArea.setText(describe());
		JScrollPane scroll = new JScrollPane(signaturesArea);
		scroll.setBounds(15, 85, 535, 260);
		add(scroll);
	}

	/**
	 * Returns the blocks numbered from 1, each followed by indented signer and time lines where
	 * they are available.
	 */
	private String describe() {
		StringBuilder text = new StringBuilder();
		SignatureRecord[] records = signingContext.getSignatureRecords();
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		for (int i = 0; i < records.length; i++) {
			text.append(getLocalizedText(10090044)).append(' ').append(i + 1).append(": ");
			byte[] signature = records[i].getSignature();
			// A record without a signature gets only the label 10090056, and the loop moves on to
			// the next record.
			if (null == signature) {
				text.append(getLocalizedText(10090056)).append('\n');
				continue;
			}
			// Format type 4 gets only its byte count and the XML-DSig mark.
			if (records[i].getSignatureFormatType() == 4) {
				text.append(signature.length).append(' ').append(getLocalizedText(10090045)).append(", XML-DSig\n");
				continue;
			}
			try {
				// Types 1 and 2 carry no certificate, so the signer is read from the card. Type 1
				// passes key selector 1 and type 2 passes 0.
				if (records[i].getSignatureFormatType() == 1 || records[i].getSignatureFormatType() == 2) {
					// die blosse Signatur mit dem Schluessel, den SigningContext.sign fuer das Format nimmt
					Card card = signingContext.getSession().getCard();
					X509Certificate signer = card.getCertificate(SigningContext.keyFor(card, records[i].getSignatureFormatType() == 1 ? 1 : 0, signingContext.getSession().getSelectedSignUnit()));
					text.append(signature.length).append(' ').append(getLocalizedText(10090045)).append(", PKCS#1\n");
					text.append("   ").append(getLocalizedText(10090047)).append(' ').append(signer.getSubjectX500Principal().getName()).append('\n');
					continue;
				}
				// Type 3 holds a PDF, so only its last embedded signature is parsed; every other
				// type is parsed as CMS as it stands.
				CMSSignedData signed = new CMSSignedData(records[i].getSignatureFormatType() == 3 ? PdfSigner.getLastSignature(signature) : signature);
				SignerInformation[] signers = signed.getSignerInfos().getSigners().toArray(new SignerInformation[0]);
				SignerInformation last = signers[signers.length - 1];
				// A missing signed-attribute table or signing-time attribute makes this step
				// throw, and so does an empty signer list at the line before. The catch below
				// turns either into the record's error line.
				Date time = Time.getInstance(last.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
				text.append(signature.length).append(' ').append(getLocalizedText(10090045)).append(", ");
				text.append(signers.length).append(' ').append(getLocalizedText(10090057)).append('\n');
				text.append("   ").append(getLocalizedText(10090047)).append(' ').append(signingContext.getSession().getSigningCertificate().getSubjectX500Principal().getName()).append('\n');
				text.append("   ").append(getLocalizedText(10090058)).append(' ').append(format.format(time)).append('\n');
			} catch (Exception e) {
				Log.exception(e);
				text.append(e.getMessage()).append('\n');
			}
		}
		return text.toString();
	}
}
