package welroren.secsignersigg;

/**
 * Liefert die OCSP-Antwort (DER) fuer ein Zertifikat, oder null, wenn keine vorliegt.
 */
public interface OcspClient {
	byte[] getOcspResponse(byte[] encodedCert);
}
