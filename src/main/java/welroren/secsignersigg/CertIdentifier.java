package welroren.secsignersigg;

import org.bouncycastle.asn1.x509.IssuerSerial;

/**
 * Ein Zertifikat, benannt durch Aussteller und Seriennummer, als Schluessel des
 * {@link TrustStore}.
 */
public class CertIdentifier {
	private final IssuerSerial issuerSerial;

	/**
	 * @param issuerSerial Aussteller und Seriennummer
	 * @param hash der Hashwert des Zertifikats; er gehoert nicht zum Schluessel
	 */
	public CertIdentifier(IssuerSerial issuerSerial, byte[] hash) {
		// The hash is dropped, so two identifiers with the same issuer and serial are equal even
		// when their hashes differ.
		this.issuerSerial = issuerSerial;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CertIdentifier && issuerSerial.equals(((CertIdentifier) other).issuerSerial);
	}

	@Override
	public int hashCode() {
		return issuerSerial.hashCode();
	}
}
