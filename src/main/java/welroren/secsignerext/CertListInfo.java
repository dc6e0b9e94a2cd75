package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * This class provides functionality to parse TBSCertList objects.
 *
 * <p>This defines a SEQUENCE described as:<br/>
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
 * The revoked certificates are kept as a raw sequence.</p>
 */
public class CertListInfo extends Asn1Value implements Asn1Encodable
{
    /**
     * the version of this CRL, 0 if not present.
     */
    private BigInteger version = BigInteger.valueOf(0L);
    /**
     * the signature algorithm identifier.
     */
    private AlgorithmIdentifier signature;
    /**
     * the issuer name of the CRL.
     */
    private X500Name issuer;
    /**
     * this is the this update date of the CRL.
     */
    private Date thisUpdate;
    /**
     * this is the next update date of the CRL, which is optional.
     */
    private Date nextUpdate;
    /**
     * This is the sequence of revoked certs, null if not present.
     */
    private Asn1Sequence revokedCerts;
    /**
     * This is the ArrayList of parsed CRL extensions.
     */
    private ArrayList<CertExtension> extensions = new ArrayList<>();
    /**
     * This is the original to-be-signed CRL sequence
     * that was assigned at the creation of this object.
     */
    private Asn1Sequence tbsSequence = null;

    /**
     * Creates a new TBSCertList from a parsed sequence.
     * @param tbsSequence the sequence of the TBSCertList coming from the DER decoder
     */
    public CertListInfo(Asn1Sequence tbsSequence)
    throws ParseException
    {
        this.tbsSequence = tbsSequence;
        parse();
    }
    
    /**
     * Parses the DER-encoded TBSCertList into the corresponding class parts.
     */
    public void parse()
    throws ParseException
    {
        int index = 0;
        // Version, signature, issuer and thisUpdate are required in that order; index tracks the
        // position as optional fields appear or not.
        final Asn1Value versionValue = tbsSequence.get(index);
        if( versionValue instanceof ASN1Integer) {
            version = ((ASN1Integer) versionValue).getBigInteger();
            index ++;
        }
        signature = new AlgorithmIdentifier((Asn1Sequence) tbsSequence.get(index));
        index ++;
        issuer = new X500Name((Asn1Sequence) tbsSequence.get(index));
        index ++;
        thisUpdate = ((DerTime) tbsSequence.get(index)).getDate();
        index ++;
        // the next update is optional, so we check it at runtime
        final Asn1Value nextUpdateValue = tbsSequence.get(index);
        if(nextUpdateValue instanceof DerTime) {
            nextUpdate = ((DerTime) nextUpdateValue).getDate();
            index ++;
        }
        // A trailing SEQUENCE here is taken as the revoked list; a tagged value at this position
        // is left for the extensions step.
        if ((index < tbsSequence.size()) && 
                (tbsSequence.get(index) instanceof Asn1Sequence)) {
            // this is the optional sequence of revoked certificates
            revokedCerts = (Asn1Sequence) tbsSequence.get(index);
            index ++;
        }
        // extensions are only read for versions above v1
        if ((version.intValue() > 0) && (index < tbsSequence.size())) {
            final Asn1Value extensionsValue = tbsSequence.get(index);
            if(extensionsValue instanceof Asn1TaggedObject) {
                int extensionsOffset = 0;                    
                try {
                    final Asn1Value rawExtensions =
                            ((Asn1TaggedObject) extensionsValue).getExplicitObject();
                    final Asn1Sequence extensionsSeq = (Asn1Sequence) rawExtensions;
                    // parse them to the internal array
                    for (extensionsOffset = 0; extensionsOffset < extensionsSeq.size();
                                 extensionsOffset++) {
                        final Asn1Sequence extensionSeq = (Asn1Sequence) extensionsSeq
                                                                             .get(extensionsOffset);
                        CertExtension extension = CertExtension.parse(extensionSeq);
                        extensions.add(extension);
                    }
                } catch (IOException ioe) {
                    // The offset reports the index of the extension that failed within the
                    // extensions sequence.
                    throw new ParseException("Cannot parse certificate extension:  " + ioe.getMessage(),
                                                 extensionsOffset);
                }
            }
        }
    }

    /**
     * Returns the version of this CRL, 0 for v1 and 1 for v2.
     */
    public BigInteger getVersion() { return version; }
    
    /**
     * Returns the signature algorithm identifier.
     */
    public AlgorithmIdentifier getSignature() { return signature; }
    
    /**
     * Returns the issuer name of the CRL.
     */
    public X500Name getIssuer() { return issuer; }
    
    /**
     * The date and time when this CRL was created.
     */
    public Date getThisUpdate() { return thisUpdate; }
    
    /**
     * The next update date, or null if not present.
     */
    public Date getNextUpdate() { return nextUpdate; }
    
    @Override
    public byte[] getEncoded() throws IOException {
        return tbsSequence.getEncoded();
    }
    
    @Override
    public void writeTo(OutputStream output)
    throws IOException
    {
        tbsSequence.writeTo(output);
    }
    
    @Override
    public long getContentLength() {
        return tbsSequence.getContentLength();
    }
    
    @Override
    public long getEncodedLength() {
        return tbsSequence.getEncodedLength();
    }
    
    @Override
    public String print(String indent, boolean indentFirst) throws ParseException
    {
        final String s1 = indent + "    ";
        final String s2 = indent + "        ";
        StringBuffer strBuf = new StringBuffer();
        if ( indentFirst )
            strBuf.append(indent);
        strBuf.append("{\n");
        strBuf.append(s1 + "version = ");
        // Version is stored zero-based, so stored 1 prints as "v2".
        strBuf.append("v" + (getVersion().intValue() + 1) + '\n');
        strBuf.append(s1 + "signature =\n");
        strBuf.append(getSignature().print(s1, true) + '\n');
        strBuf.append(s1 + "issuer =\n");
        strBuf.append(getIssuer().print(s1, true) + '\n');
        strBuf.append(s1 + "this update = ");
        strBuf.append(getThisUpdate() + "\n");
        strBuf.append(s1 + "next update = ");
        strBuf.append(getNextUpdate() + "\n");
        if(revokedCerts != null) {
            strBuf.append(s1 + "revoked certificates =\n");
            strBuf.append(revokedCerts.print(s1, true) + '\n');
        }
        strBuf.append(s1 + "extensions = \n");
        strBuf.append(s1 + "{\n");
        final Iterator<CertExtension> ext = extensions.iterator();
        while (ext.hasNext()) {
            final CertExtension exten = ext.next();
            strBuf.append(exten.getOid().print(s2, true));
            strBuf.append(" = ");
            strBuf.append(exten.print(s2, false) + '\n');
        }
        strBuf.append(s1 + "}\n");
        strBuf.append(indent);
        strBuf.append("}");
        return strBuf.toString();
    }
}
