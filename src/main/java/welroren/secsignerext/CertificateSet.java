package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * This class contains a set of certificates as used as field in a
 * PKCS#7/CMS SignedData structure. Each entry is parsed either as public
 * key certificate or as attribute certificate.
 */
public class CertificateSet extends Asn1Value
        implements Asn1Encodable
{
    /**
     * the sequence holding this CertificateSet.
     */
    private Asn1Sequence sequence;

    /**
     * This creates a new, empty certificate set.
     */
    public CertificateSet()
    {
        // The empty set holds no entries; no method shown adds any.
        sequence = new Asn1Sequence(false);
    }

    /**
     * Creates a new CertificateSet from a plain ASN.1 sequence.
     * @param sequence the sequence of the CertificateSet coming from the
     *                 DER decoder, for example
     */
    public CertificateSet(Asn1Sequence sequence)
    throws ParseException
    {
        // No parsing happens here; entries are parsed on each getCertificate call, so errors
        // appear at access time and each call builds a new object.
        this.sequence = sequence;
    }

    /**
     * Returns the i-th certificate in this set. Please check out the
     * count using getCount() first. Note that you must dynamically
     * cast the returned {@link CertificateBase}, since the returned
     * type could be an attribute or simple public key certificate.
     */
    public CertificateBase getCertificate(final int i)
    throws ParseException
    {
        final Asn1Value cert = sequence.get(i);

        if(cert instanceof Asn1Sequence) {
            final Asn1Sequence certSeq = (Asn1Sequence) cert;
            return parseCertificate(certSeq, i);
        }
        else if(cert instanceof Asn1TaggedObject) {
            final Asn1TaggedObject tagged = (Asn1TaggedObject) cert;
            // 16 is the ASN.1 SEQUENCE tag
            return parseCertificate((Asn1Sequence) tagged
                                                       .getImplicitObject(16), i);
        }
        else {
            // otherwise the entry is expected to be a certificate object already
            return(CertificateBase) cert;
        }
    }

    private final CertificateBase parseCertificate(final Asn1Sequence certSeq, final int i)
    throws ParseException
    {
        CertificateBase out;

        // Every entry is tried as a public key certificate first; only if that throws is it parsed
        // as an attribute certificate, so a structure both accept becomes a public key
        // certificate.
        try {
            // try to read a public key certificate
            out = new PublicKeyCertificate(certSeq);
        }
        catch(Exception ex) {
            try {
                // hope that it is an attribute certificate
                out = new AttrCertificate(certSeq);
            }
            catch(Exception ex2) {
                // Both failures and the hex form of the entry are logged before the combined
                // error; the offset reports the entry index.
                Log.exception(ex);
                Log.exception(ex2);
                Log.info(HexUtil.toHex(certSeq.getEncoded()));
                throw new ParseException("unknown certificate type in Certificates.", i);
            }
        }
        return out;
    }


    /**
     * Returns the certificate count in this certificate set.
     */
    public int getCount() throws ParseException
    {
        return sequence.size();
    }

    @Override
    public byte[] getEncoded() throws IOException {
        return sequence.getEncoded();
    }

    @Override
    public void writeTo(OutputStream output)
    throws IOException
    {
        sequence.writeTo(output);
    }

    @Override
    public long getContentLength() { return sequence.getContentLength(); }
    
    @Override
    public long getEncodedLength() { return sequence.getEncodedLength(); }
    
    @Override
    public String print(String indent, boolean indentFirst) throws ParseException
    {
        final String s1 = indent + "    ";
        StringBuffer strBuf = new StringBuffer();
        if ( indentFirst )
            strBuf.append(indent);
        strBuf.append("{\n");
        // getCertificate reparses each entry, so a dump fails on the first entry neither type can
        // parse.
        for(int i = 0; i < getCount(); i++) {
            strBuf.append(getCertificate(i).print(s1, true) + '\n');
        }
        strBuf.append(indent + "}");
        return strBuf.toString();
    }
}
