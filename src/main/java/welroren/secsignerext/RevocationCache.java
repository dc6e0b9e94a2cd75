/*
 * Keeps one OCSP response per key and one CRL per key in hash maps, and replaces an entry only
 * when the new one is not older. Keys are raw byte arrays wrapped in CertIdKey. An OCSP response
 * is compared by its produced-at time and a CRL by its thisUpdate time. Callers fill the cache
 * through the add methods and read OCSP responses back with the same key bytes.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Implements a cache of <code>OCSP Response</code>s and CRLs.
 *
 */
public class RevocationCache
        implements RevocationSource,
        Marker
{
    public void addOcspResponse(byte[] key, byte[] ocspResponse)
            throws ParseException
    {
        // Entries are stored and looked up under a CertIdKey built from the key bytes, as
        // getOcspResponse does.
        CertIdKey k = new CertIdKey(key);
        byte[] hav = this.ocspResponses.get(k);
        // The first response for a key is stored without being parsed; parsing happens only when
        // it must be compared with an existing entry.
        if (null != hav) {
            OcspResponse responseHave;
            CertId certId;
            OcspResponse responseWant;
            try {
                responseHave = new OcspResponse(hav);
                certId = responseHave.getResponses()[0].getCertId();
                // If either the stored or the supplied response fails to parse, the error is
                // logged and rethrown as ParseException, and the map is left unchanged. The first
                // single response's CertId is used only in the log text.
                responseWant = new OcspResponse(ocspResponse);
            } catch (Exception e) {
                Log.exception(e);
                throw new ParseException("Cannot parse the supplied OCSP response: " + e.toString(), 0);
            }
            // The stored response is kept only when it is strictly newer; an equal produced-at
            // time lets the supplied one replace it.
            if (responseHave.getProducedAt().after(responseWant.getProducedAt())) {
                // we already have a newer response
                Log.info("Ignoring the supplied OCSP response produced at " + responseWant.getProducedAt() +
                        " since we already have an OCSP response produced at " + responseHave.getProducedAt() +
                        " for the same certificate with SN=" + certId.getSerialNumber() + ".");
                return;
            }
            Log.info("The supplied OCSP response produced at " + responseWant.getProducedAt() +
                    " replaces the previous OCSP response produced at " + responseHave.getProducedAt() +
                    " for the same certificate with SN=" + certId.getSerialNumber() + ".");
        }
        this.ocspResponses.put(k, ocspResponse);
    }

    /**
     * Returns the newest OCSP response stored under the key, or null.
     */
    public byte[] getOcspResponse(byte[] key)
    {
        return this.ocspResponses.get(new CertIdKey(key));
    }

    public void addCrl(byte[] issDN, CertRevocationList crl)
            throws ParseException
    {
        CertIdKey k = new CertIdKey(issDN);
        CertRevocationList crlHave = this.crls.get(k);
        if (null != crlHave) {
            CertListInfo haveT = crlHave.getTbsCertList();
            CertListInfo wantT = crl.getTbsCertList();
            // CRLs follow the same rule by thisUpdate, so an equal time replaces the stored CRL.
            if (haveT.getThisUpdate().after(wantT.getThisUpdate())) {
                // we already have a newer CRL
                Log.info("Ignoring the supplied CRL having this update " + wantT.getThisUpdate() +
                        " since we already have a CRL having this update " + haveT.getThisUpdate() +
                        " for the same certificate.");
                return;
            }
            Log.info("The supplied CRL having this update " + wantT.getThisUpdate() +
                    " replaces the previous CRL having this update " + haveT.getThisUpdate() +
                    " for the same certificate.");
        }
        this.crls.put(k, crl);
    }

    /**
     * stores the latest OCSP Response per key
     */
    private HashMap<CertIdKey, byte[]> ocspResponses = new HashMap<>();

    /**
     * stores CRLs per key
     */
    private HashMap<CertIdKey, CertRevocationList> crls = new HashMap<>();

    /**
     * Other revocation entries.
     */
    private HashMap<CertIdKey, RevocationEntry> otherRevocations = new HashMap<>();
}
