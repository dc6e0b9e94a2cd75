package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

/**
 * This class provides basic functionality for all certificates.
 */
public abstract class CertificateBase extends Asn1Value
        implements Comparable, Asn1Encodable
{
    /**
     * the version of this certificate. V1 is represented by '0', V2 is '1'.
     */
    protected BigInteger version;
    /**
     * Set while parsing when the signature algorithm identifier holds more
     * than one element.
     */
    protected boolean isVersion2 = true;
    /**
     * the serial number of the certificate. This field will
     * be parsed after the certificate construction succeeded.
     */
    protected BigInteger serialNumber;
    /**
     * the valid from date of the certificate.
     */
    protected DerTime validFrom;
    /**
     * the valid until date of the certificate.
     */
    protected DerTime validUntil;
    /**
     * signed hash of the dataToSign.
     */
    protected byte[] signatureValue;
    /**
     * the issuer of this certificate.
     */
    protected X500Name issuer;
    /**
     * the extensions of this certificate.
     */
    protected LinkedList<CertExtension> extensions;
    /**
     * This is the OID identifying the algorithm used to sign the certificate.
     */
    protected Asn1ObjectIdentifier signatureAlgorithm;
    /**
     * This is the hash algorithm used within the signature.
     */
    protected HashAlgorithm hashAlgorithm;
    /**
     * Set to -1 here and never read or written by the code shown.
     */
    private int cachedHash = -1;
    /**
     * This is set, if the signature has been created using RSA-PSS. It contains
     * the respective parameters used in the signature.
     */
    protected PssParameters pssParams;
    
    /**
     * Returns the certificate's issuer.
     *
     * @return the issuer of this certificate
     */
    public X500Name getIssuer()
    {
        return issuer;
    }

    /**
     * Returns the serial number of the certificate.
     *
     * @return a BigInteger value representing the serial number
     */
    public BigInteger getSerialNumber() { return serialNumber; }

    /**
     * Returns the issuer and serial number that name this certificate.
     */
    public org.bouncycastle.asn1.x509.IssuerSerial getIssuerSerial()
    {
        return new org.bouncycastle.asn1.x509.IssuerSerial(org.bouncycastle.asn1.x500.X500Name.getInstance(issuer.getEncoded()), serialNumber);
    }
    
    protected abstract Asn1Sequence getSequence()
    throws IOException;

    @Override
    public byte[] getEncoded() throws IOException {
        return getSequence().getEncoded();
    }
    
    @Override
    public long getContentLength() {
        try {
            // IOException from getSequence is logged and rethrown unchecked, because the
            // overridden method declares no checked exception; valueLength and totalLength share
            // this scheme.
            return getSequence().getContentLength();
        } catch(IOException ex) {
            Log.exception(ex);
            throw new IllegalArgumentException("cert.gvdl " + ex.getMessage());
        }
    }
    
    @Override
    public long getEncodedLength() {
        try {
            return getSequence().getEncodedLength();
        } catch(IOException ex) {
            Log.exception(ex);
            throw new IllegalArgumentException("cert.gdl " + ex.getMessage());
        }
    }
    
    /**
     * Appends the signature value to the buffer as hex, 16 bytes a line, each line on a new line
     * after the indent.
     */
    protected void writeSignatureValue(byte[] signature, StringBuffer buffer, String indent, boolean indentFirst) {
        for (int i = 0; i < signature.length; i += 16) {
            if (i > 0 || indentFirst)
                buffer.append('\n' + indent);
            else
                buffer.append(' ');
            buffer.append(HexUtil.toHexString(java.util.Arrays.copyOfRange(signature, i, Math.min(i + 16, signature.length)), ' '));
        }
    }

    /**
     * This compares this cert with another cert based on the serial number
     * and the issuer of the certificate.
     *
     * @return 0 iff this cert equals otherCert
     */
    @Override
    public int compareTo(Object otherCert) {
        // Throws ClassCastException for non-certificate arguments; serial and issuer must be
        // non-null on both sides.
        CertificateBase tmp = (CertificateBase) otherCert;
        int result = serialNumber.compareTo(tmp.serialNumber);
        return (0 != result) ? result : issuer.compareTo(tmp.issuer);
    }
    
    @Override
    public boolean equals(Object cert) {
        // Equality follows compareTo, so certificates equal in serial number and issuer are equal
        // even if other content differs; equals throws instead of returning false for other types.
        return (0 == this.compareTo(cert));
    }
    
    @Override
    public int hashCode() {
        // Uses only the serial number's low 32 bits, consistent with equals since equal
        // certificates share a serial number.
        return serialNumber.intValue();
    }
}
