package welroren.secsignersigg;

/**
 * Die Diensttypen vertrauenswuerdiger Zertifikate, wie sie eine Vertrauensliste nennt (der Typ,
 * dazu die Merkmale von {@link CertificateFlags}). Der Signierer liest keine Vertrauensliste: die
 * Vertrauensanker der Konfiguration haben keinen Diensttyp.
 */
public class TrustStore {
	/** @return der Diensttyp, oder null, wenn das Zertifikat keinen hat. */
	public Integer getServiceType(CertIdentifier certificate) {
		// Always null, since configured anchors carry no service type. Callers get null for every
		// certificate.
		return null;
	}
}
