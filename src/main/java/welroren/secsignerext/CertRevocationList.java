package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class provides functionality to parse CertificateList objects.
 *
 * <p>This defines a SEQUENCE described as:<br/>
 * <pre>
 * CertificateList ::= SEQUENCE  {
 *      tbsCertList          TBSCertList,
 *      signatureAlgorithm   AlgorithmIdentifier,
 *      signature            BIT STRING  }
 * </pre>
 * And the TBSCertList:
 * <pre>
 * TBSCertList ::= SEQUENCE  {
 *      version                 Version OPTIONAL,
 *                                   -- if present, MUST be v2
 *      signature               AlgorithmIdentifier,
 *      issuer                  Name,
 *      thisUpdate              Time,
 *      nextUpdate              Time OPTIONAL,
 *      revokedCertificates     SEQUENCE OF SEQUENCE  {
 *           userCertificate         CertificateSerialNumber,
 *           revocationDate          Time,
 *           crlEntryExtensions      Extensions OPTIONAL
 *                                         -- if present, MUST be v2
 *                }  OPTIONAL,
 *      crlExtensions           [0]  EXPLICIT Extensions OPTIONAL
 *                                         -- if present, MUST be v2
 * }
 * </pre>
 * <b>Warning</b>: This class does not verify the signature of the CRL.</p>
 */
public class CertRevocationList extends Asn1Value implements Asn1Encodable
{
    /**
     * hash algorithm used within this CertificateList.
     */
    private HashAlgorithm hashAlgorithm;
    /**
     * This is set, if the signature has been created using RSA-PSS. It contains
     * the respective parameters used in the signature.
     */
    private PssParameters pssParams;
    /**
     * the OID of the signature algorithm.
     */
    private Asn1ObjectIdentifier signatureAlgorithm;
    /**
     * the signature of the CRL.
     */
    private Asn1BitString signature = null;
    /**
     * the to-be-signed CRL.
     */
    private CertListInfo tbsCertList = null;
    /**
     * the complete CRL sequence, because this can be needed
     * by the CMS encapsulation.
     */
    private Asn1Sequence certListSequence = null;

    /**
     * Creates a new CRL from a parsed sequence.
     * @param certListSequence the sequence of the CertificateList
     *                         coming from the DER decoder
     */
    public CertRevocationList(Asn1Sequence certListSequence)
    throws ParseException
    {
        this.certListSequence = certListSequence;
        final Asn1Value tbsCertListObj = certListSequence.get(0);
        tbsCertList = new CertListInfo((Asn1Sequence) tbsCertListObj);
        // The TBS part is parsed before the hash, so a malformed TBS fails first even if the
        // algorithm is unknown.
        hashAlgorithm = resolveHash();
    }
    
    private final HashAlgorithm resolveHash()
    throws ParseException
    {
        final AlgorithmIdentifier signAlg;
        try {
            // the algorithm identifier may already be parsed
            final Asn1Value obj = certListSequence.get(1);
            // Element 1 may already be an AlgorithmIdentifier object instead of a plain sequence;
            // both forms are accepted.
            signAlg = (obj instanceof AlgorithmIdentifier) ? ((AlgorithmIdentifier) obj) :
                          new AlgorithmIdentifier((Asn1Sequence) obj);
        }
        catch(Exception ex) {
            Log.exception(ex);
            throw new ParseException("Could not parse hash algorithm used by this CRL: " + ex, 0);
        }
        signatureAlgorithm = signAlg.getAlgorithm();
        if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_RSA_PSS)) {
            final Asn1Value obj = signAlg.getParameters();
            // Parameters may also already be parsed; a null hash OID is passed because a CRL has
            // no inner parameters to inherit from.
            pssParams = (obj instanceof PssParameters) ? ((PssParameters) obj) :
                                                    new PssParameters((Asn1Sequence) obj, null);
            return PssHashResolver.resolve(pssParams.getHashOid());
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA1)) {
            return new Sha1Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA224)) {
            return new Sha224Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA256)) {
            return new Sha256Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA384)) {
            return new Sha384Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA512)) {
            return new Sha512Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_224)) {
            return new Sha3_224Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_256)) {
            return new Sha3_256Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_384)) {
            return new Sha3_384Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_512)) {
            return new Sha3_512Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_MD5)) {
            return new Md5Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_MD2)) {
            return new Md2Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_MD4)) {
            return new Md4Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_RIPEMD160)) {
            return new Ripemd160Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA512_ALT)) {
            return new Sha512Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA224_ALT)) {
            return new Sha224Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA256_ALT)) {
            return new Sha256Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA384_ALT)) {
            return new Sha384Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_512_ALT)) {
            return new Sha3_512Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_224_ALT)) {
            return new Sha3_224Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_256_ALT)) {
            return new Sha3_256Hash();
        }
        else if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_384_ALT)) {
            return new Sha3_384Hash();
        }
        else {
            // The OID list mirrors AttrCertificate.parse; both must be kept in step when
            // algorithms are added.
            throw new ParseException("Unknown hash algorithm used by this CRL: " + signAlg, 0);
        }
    }

    /**
     * Returns the TBSCertList part of this CRL.
     */
    public CertListInfo getTbsCertList() { return tbsCertList; }
    
    @Override
    public byte[] getEncoded() {
        return certListSequence.getEncoded();
    }

    @Override
    public void writeTo(OutputStream output)
    throws IOException
    {
        certListSequence.writeTo(output);
    }
    
    @Override
    public long getContentLength() {
        return certListSequence.getContentLength();
    }
    
    @Override
    public long getEncodedLength() {
        return certListSequence.getEncodedLength();
    }
    
    @Override
    public String print(String indent, boolean indentFirst) throws ParseException
    {
        final String s1 = indent + "    ";
        StringBuffer strBuf = new StringBuffer();
        if ( indentFirst )
            strBuf.append(indent);
        strBuf.append("{\n");
        // Only the TBS part is dumped; the outer signature algorithm and signature are omitted.
        strBuf.append(getTbsCertList().print(s1, true) + '\n');
        strBuf.append(indent + "}");
        return strBuf.toString();
    }
}
