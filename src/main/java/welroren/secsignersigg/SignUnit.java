package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

import welroren.secsignerext.AttrCertificate;
import welroren.secsignerext.Log;

/**
 * Ein Eintrag der Attributzertifikat-Liste einer Sitzung: das Zertifikat mit seiner laufenden
 * Nummer.
 */
public class SignUnit {
	private final int number;
	private final byte[] encoded;
	private final AttrCertificate certificate;

	/**
	 * @param number die laufende Nummer (ab 1)
	 * @param encoded das Attributzertifikat (DER)
	 */
	public SignUnit(int number, byte[] encoded) throws ParseException, IOException {
		this.number = number;
		this.encoded = encoded;
		// A certificate that cannot be parsed fails the construction.
		certificate = new AttrCertificate(encoded);
	}

	public int getNumber() {
		return number;
	}

	/**
	 * @return der Name des Ausstellers, oder null.
	 */
	public String getName() {
		// This is null when the certificate names no issuer.
		return null == certificate.getIssuer() ? null : certificate.getIssuer().getCommonName();
	}

	public byte[] getEncoded() {
		// This is the same array that was passed to the constructor.
		return encoded;
	}

	@Override
	public String toString() {
		try {
			// A print failure is logged, and its text is returned instead of being thrown.
			return certificate.print("", true);
		} catch (ParseException e) {
			Log.exception(e);
			return e.toString();
		}
	}
}
