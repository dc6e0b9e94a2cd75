import java.nio.charset.StandardCharsets;
import java.util.Base64;

import welroren.secsigner.ext.SecSignerAdapter;
import welroren.secsignersigg.SignatureRecord;

/**
 * A program that uses SecSigner as a library through SecSignerAdapter: it initialises the card,
 * signs two documents, verifies the signatures, encrypts one document and closes.
 *
 * Run from the repository root after the build (see README, "The adapter"):
 *   java -cp 'target/SecSigner.jar:target/lib/*' examples/AdapterExample.java target
 */
public class AdapterExample {
	public static void main(String[] args) throws Exception {
		// The one folder serves as installation path and as the place of secsigner.properties;
		// with no argument, "target" is resolved against the working directory.
		String programFolder = args.length > 0 ? args[0] : "target";
		SecSignerAdapter adapter = new SecSignerAdapter(programFolder, programFolder + "/secsigner.properties");
		try {
			System.out.println("SecSigner " + adapter.getVersion() + ", card " + adapter.getCardName());
			byte[][] certificates = adapter.initSmartCard();
			// Any of the three certificates may be missing; length() then prints "no" instead of a
			// byte count.
			System.out.println("Certificates (signature, authentication, decryption): " + length(certificates[0]) + ", " + length(certificates[1]) + ", "
					+ length(certificates[2]) + " bytes");

			SignatureRecord[] records = { record("Order 4711"), record("Delivery note 4711") };
			adapter.signMulti(records, null, null);
			// Printing takes the first 40 Base64 characters, so each signature needs at least 30
			// bytes or substring throws.
			for (SignatureRecord record : records)
				System.out.println("Signed \"" + new String(record.getDocument(), StandardCharsets.UTF_8) + "\": "
						+ Base64.getEncoder().encodeToString(record.getSignature()).substring(0, 40) + "… (" + record.getSignature().length + " bytes)");

			System.out.println("Verification status: " + adapter.verify(records, null, false, false, false, false));

			SignatureRecord[] toEncrypt = { record("Invoice 4711") };
			// Encrypts to the decryption certificate when there is one, otherwise to the signature
			// certificate.
			adapter.encryptDataOnly(toEncrypt, new byte[][] { null != certificates[2] ? certificates[2] : certificates[0] });
			System.out.println("Encrypted \"Invoice 4711\": " + toEncrypt[0].getDocumentCiphered().length + " bytes of CMS EnvelopedData");
		} finally {
			// Closing in finally disposes the adapter's frame even when a step above throws.
			adapter.close();
		}
	}

	private static SignatureRecord record(String text) {
		SignatureRecord record = new SignatureRecord();
		record.setDocument(text.getBytes(StandardCharsets.UTF_8));
		record.setSignatureFormatType(0);
		return record;
	}

	private static String length(byte[] bytes) {
		return null == bytes ? "no" : String.valueOf(bytes.length);
	}
}
