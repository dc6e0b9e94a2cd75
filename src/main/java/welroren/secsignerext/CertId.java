package welroren.secsignerext;

import java.math.BigInteger;

/**
 * The identification of an certificate's status.
 */
public class CertId
{
    /**
     * Constructs a new <code>CertId</code> object from the supplied parameters.
     *
     * @param hashAlg The hash algorithm used to hash the issuer name and the public key.
     * @param issuerNameHash The hash of the issuer name.
     * @param issuerKeyHash The hash of the issuer's public key.
     * @param serNum The serial number within the issuer's cert store.
     */
    public CertId(AlgorithmIdentifier hashAlg, byte[] issuerNameHash, byte[] issuerKeyHash, BigInteger serNum)
    {
        // Arguments are stored as given, without copying or null checks. A null serial number
        // makes hashCode throw, and a null hash algorithm makes equals and toString throw.
        this.hashAlgorithm = hashAlg;
        this.issuerNameHash = issuerNameHash;
        this.issuerKeyHash = issuerKeyHash;
        this.serialNumber = serNum;
    }

    /**
     * @return The hash Algorithm used to hash the issuer name and the public key
     * together with the serial number to identify a certificate's status info.
     */
    public AlgorithmIdentifier getHashAlgorithm()
    {
        return this.hashAlgorithm;
    }

    /**
     * @return The hash of the issuer name together with the serial number is used to
     * identify a certificate's status info.
     */
    public byte[] getIssuerNameHash()
    {
        // This returns the stored array itself, so changing its bytes changes what equals
        // compares.
        return this.issuerNameHash;
    }

    /**
     * @return The hash of the issuer's public key together with the serial number is used
     * to identify a certificate's status info.
     */
    public byte[] getIssuerKeyHash()
    {
        return this.issuerKeyHash;
    }

    /**
     * @return The serial Number identifies a certificate's status info.
     */
    public BigInteger getSerialNumber()
    {
        return this.serialNumber;
    }

    /**
     * Compares this <code>CertId</code> instance with another object for equality.
     *
     * @param obj The object to be compared to this <code>CertId</code> object.
     *
     * @return Returns <code>true</code> if <code>obj</code> is a <code>CertId</code>
     * object with the same hash algorithm, hashes and serial number, <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object obj)
    {
        // This also returns false for null.
        if (!(obj instanceof CertId)) {
            return false;
        }
        CertId that = (CertId)obj;
        // Only getAlgorithm() of each identifier is compared, by its encoded form; any other part
        // of the identifier is ignored.
        return this.hashAlgorithm.getAlgorithm().equalsEncoded(
                that.getHashAlgorithm().getAlgorithm().getEncoded()) &&
                ByteUtil.areEqual(this.issuerNameHash, that.issuerNameHash) &&
                ByteUtil.areEqual(this.issuerKeyHash, that.issuerKeyHash) &&
                this.serialNumber.equals(that.serialNumber);
    }

    /**
     * Returns a hash code value for this <code>CertId</code> instance.
     *
     * @return Returns the hash code value for this object.
     */
    @Override
    public int hashCode()
    {
        // Only the serial number feeds the hash, which stays consistent with equals because equal
        // ids always share a serial. intValue keeps just the low 32 bits, so serials 1 and 2^32+1
        // both hash to 1.
        return this.serialNumber.intValue();
    }

    /**
     * Returns a String representation of this <code>CertId</code> object.
     *
     * @return
     *       Returns a String representation of this <code>CertId</code> object.
     */
    @Override
    public String toString()
    {
        return "hashAlg=" + getHashAlgorithm().getAlgorithm() +
                ", issuerNameHash=" + HexUtil.toHex(getIssuerNameHash()) +
                ", issuerKeyHash=" + HexUtil.toHex(getIssuerKeyHash()) +
                ", serNum=" + getSerialNumber();
    }
    /**
     * The hash Algorithm used to hash the issuer name and the public key
     * together with the serial number to identify a certificate's status info.
     */
    private AlgorithmIdentifier hashAlgorithm;

    /**
     * The hash of the issuer name together with the serial number is used to
     * identify a certificate's status info.
     */
    private byte[] issuerNameHash;

    /**
     * The hash of the issuer's public key together with the serial number is used
     * to identify a certificate's status info.
     */
    private byte[] issuerKeyHash;

    /**
     * The serial Number identifies a certificate's status info.
     */
    private BigInteger serialNumber;
}
