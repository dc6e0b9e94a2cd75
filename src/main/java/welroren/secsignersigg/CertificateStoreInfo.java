package welroren.secsignersigg;

/**
 * Die Angaben einer Karte, die ein Zertifikatsspeicher ist (z.B. ein PKCS#12-Schluesselspeicher).
 */
public class CertificateStoreInfo extends CardInfo {
	public CertificateStoreInfo(String name) {
		// Only a name; number and reader fields stay null.
		super(name);
	}
}
