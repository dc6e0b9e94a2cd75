/*
 * Parses a DER-encoded X.509 attribute certificate into the fields inherited from CertificateBase,
 * plus the holder details, the attributes and the object digest, and can print or re-encode it.
 * Each constructor ends in parse, which walks the info sequence with a running index. It hands the
 * holder to parseSubject, the issuer names to parseIssuer and the attribute list to the static
 * parseAttributes, then reads the outer signature algorithm to choose the hash algorithm. The
 * fields are filled only by parse, so print depends on it having completed. A malformed element
 * ends in a ParseException, or in a ClassCastException where a cast meets an unexpected type.
 */
package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This class is used for X.509 attribute certificates.
 */
public class AttrCertificate extends CertificateBase
{
    /**
     * the attribute certificate.
     */
    private Asn1Sequence certSequence;
    /**
     * the certificate info element.
     */
    private Asn1Sequence attrCertInfo;
    /**
     * This map stores all attributes of this cert. One attribute type may occur
     * more than once, so all values of a type are kept in an array. Be sure that
     * you iterate all of them!
     */
    private HashMap<Asn1ObjectIdentifier, CertExtension[]> attributes;
    /**
     * This is a pretty printed form of the attributes of this object, prepared
     * while parsing.
     */
    private String attributeText;
    /**
     * the issuer of the base cert of this attr cert. Only available if basecert is referenced.
     */
    private X500Name baseCertIssuer;
    /**
     * the serial number of the base cert of this attr cert. Only available if basecert is referenced.
     */
    private BigInteger baseSerialNumber;
    /**
     * the entity name of this object. Only available if entity name is referenced.
     */
    private Vector<GeneralName> entityNames;
    /**
     * the algorithm used to build object digest.
     */
    private Asn1ObjectIdentifier digestAlgorithm;
    /**
     * object digest. Only available if object digest is used.
     */
    private byte[] digest;
    /**
     * The RSA-PSS parameters of the signature algorithm inside the attribute
     * certificate info. Only set if RSA-PSS is used there, otherwise null.
     */
    private PssParameters innerPssParams;

    /**
     * Creates a new X.509 attribute certificate object including a full (!)
     * certificate parse.
     *
     * @param certBytes attribute certificate as DER-encoded buffer
     */
    public AttrCertificate(byte[] certBytes)
    throws ParseException, IOException
    {
        // Wraps the bytes in a stream so that decoding and parsing run through the stream
        // constructor.
        this(new ByteArrayInputStream(certBytes));
    }

    /**
     * Creates a new X.509 attribute certificate object including a full (!)
     * certificate parse.
     *
     * @param certStr attribute certificate data as DER-encoded input stream
     */
    public AttrCertificate(InputStream certStr) throws ParseException, IOException
    {
        // Only a top-level SEQUENCE is accepted; any other decoded value is rejected with offset 0
        // before parse runs.
        final Asn1Value val = DerDecoder.decode(certStr);
        if (!(val instanceof Asn1Sequence)) {
            throw new ParseException("Invalid attrCert class: " +
                                         val.getClass().getName(), 0);
        }
        certSequence = (Asn1Sequence) val;
        // Gives the map a value before parse, although parse replaces it with the result of
        // parseAttributes.
        attributes = new HashMap<>();
        parse();
    }

    /**
     * Creates a new X.509 attribute certificate object including a full (!)
     * certificate parse.
     *
     * @param certSeq attribute certificate parsed into a sequence
     */
    public AttrCertificate(Asn1Sequence certSeq) throws ParseException
    {
        // The sequence is used as given and is not re-decoded, so getEncoded later returns this
        // object's encoding unless parse unwraps it.
        this.certSequence = certSeq;
        this.attributes = new HashMap<>();
        parse();
    }

    /**
     * Feeds the encoding and length methods of CertificateBase, and returns the possibly unwrapped
     * sequence.
     */
    @Override
    protected Asn1Sequence getSequence() { return certSequence; }
    
    /**
     * <p>Reads the attribute certificate into its individual parts.</p>
     *
     * @exception ParseException in case of any parse error
     */
    protected synchronized void parse() throws ParseException
    {
        {
            // When the first element is the attribute certificate type OID, certSequence is
            // replaced by element 1. All later reads, and getEncoded and writeTo, then use that
            // inner sequence instead of the wrapper.
            final Asn1Value val = certSequence.get(0);
            if ((val instanceof Asn1ObjectIdentifier) &&
                    ((Asn1ObjectIdentifier) val).matches(Asn1ObjectIdentifier.OID_ATTR_CERT_V2)) 
            {
                // skip the leading type identifier, the certificate follows it
                certSequence = (Asn1Sequence) certSequence.get(1);
            }
        }
        attrCertInfo = (Asn1Sequence) certSequence.get(0);
        int index = 0;
        Asn1Value obj = attrCertInfo.get(0);
        byte[] t = new byte[1];
        t[0] = 0;
        // Version defaults to zero, built from the single byte {0}, for the case where the info
        // sequence starts without an INTEGER.
        version = new BigInteger(t);
        // The index tracks the next unread element. With a version the holder is element 1 and
        // index ends at 2; without one the holder is element 0 and index ends at 1.
        if (obj instanceof ASN1Integer) {
            version = ((ASN1Integer) obj).getBigInteger();
            index++;
            obj = attrCertInfo.get(index++);
        } else {
            obj = attrCertInfo.get(index++);
        }
        // Version value 1 treats the holder as a sequence of tagged subject choices and parses
        // each one, so several subject kinds can be set together; any other value expects a single
        // tagged holder.
        if(version.intValue() == 1) {
            // v1 certificates hold a sequence of subject choices
            final Asn1Sequence subjectSeq = (Asn1Sequence) obj;
            for (int i = 0; i < subjectSeq.size(); i++) {
                final Asn1TaggedObject choice = (Asn1TaggedObject)
                        subjectSeq.get(i);
                parseSubject(choice);
            }
        } else {
            final Asn1TaggedObject holder = (Asn1TaggedObject) obj;
            parseSubject(holder);
        }
        obj = attrCertInfo.get(index++);
        // A tagged issuer is read as an implicit SEQUENCE whose entries must be untagged name
        // sequences; the first tagged entry aborts parsing and reports its tag number.
        if(obj instanceof Asn1TaggedObject) {
            // 16 is the ASN.1 SEQUENCE tag
            Asn1Sequence issuerSeq = (Asn1Sequence)
                    ((Asn1TaggedObject) obj).getImplicitObject(16);
            for(int i = 0; i < issuerSeq.size(); i++) {
                final Asn1Value item = issuerSeq.get(i);
                if(item instanceof Asn1TaggedObject) {
                    final Asn1TaggedObject entry = (Asn1TaggedObject) item;
                    throw new ParseException("attrCert issuer V2 tag " + entry.getTagNumber(),
                                             0);
                }
                else {
                    parseIssuer((Asn1Sequence) item);
                }
            }
        }
        else {
            parseIssuer((Asn1Sequence) obj);
        }
        // The inner signature algorithm is kept only when it is RSA-PSS. Its parameters are parsed
        // with a null hash OID, and the outer algorithm uses them later.
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier((Asn1Sequence)
                    attrCertInfo.get(index++));
        if(sigAlg.getAlgorithm().matches(Asn1ObjectIdentifier.OID_RSA_PSS)) {
            innerPssParams = new PssParameters((Asn1Sequence) sigAlg.getParameters(),
                                           null);
        }
        final ASN1Integer certSerialNumber = ((ASN1Integer) attrCertInfo.get(index++));
        serialNumber = certSerialNumber.getBigInteger();
        // The validity sequence must hold the start time at position 0 and the end time at
        // position 1, both already decoded as DerTime.
        Asn1Sequence validityPeriod = (Asn1Sequence) attrCertInfo.get(index++);
        validFrom = (DerTime) validityPeriod.get(0);
        validUntil = (DerTime) validityPeriod.get(1);
        attributes = parseAttributes((Asn1Sequence) attrCertInfo.get(index++));
        // prepared right away, the text form is needed much more often
        // than the attributes themselves
        attributeText = attributesToString(attributes);
        extensions = new LinkedList<>();
        // Every element after the attributes must be a sequence of extensions; the first element
        // that is not a sequence stops parsing. Extensions from several such sequences are all
        // appended to one list.
        for(; index < attrCertInfo.size(); index++) {
            obj = attrCertInfo.get(index);
            if (!(obj instanceof Asn1Sequence)) {
                // unique ids are not supported
                throw new ParseException("attrUniqueId", 0);
            }
            // there is at least one extension in this certificate
            final Asn1Sequence extSeq = (Asn1Sequence) obj;
            for(int extIndex = 0; extIndex < extSeq.size(); extIndex++) {
                final Asn1Sequence ext = (Asn1Sequence) extSeq.get(extIndex);
                try {
                    CertExtension certExt = CertExtension.parse(ext);
                    extensions.add(certExt);
                } catch (IOException ioe) {
                    // The offset of the exception is the element index in the info sequence, not
                    // the position of the extension inside it.
                    throw new ParseException("Cannot parse attrCert ext:  " + ioe.getMessage(),
                                         index);
                }
            }
        }
        // The outer signature algorithm is read from element 1 of the certificate sequence;
        // isVersion2 is true whenever that identifier holds more than just the OID.
        final AlgorithmIdentifier algId = new AlgorithmIdentifier(
            (Asn1Sequence) certSequence.get(1));
        signatureAlgorithm = algId.getAlgorithm();
        isVersion2 = (algId.size() > 1);
        // We care about the last parameters only if RSA-PSS is
        // selected.
        if(signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_RSA_PSS)) {
            // Outer RSA-PSS needs the inner parameters, because their hash OID is passed into the
            // outer PssParameters before the hash algorithm is resolved from it.
            if (null == innerPssParams) {
                // RSA-PSS in the outer signature algorithm requires
                // parameters in the signed part too
                throw new ParseException("Found RSA-PSS parameters in " +
                            "the signature algorithm of the certificate " + 
                            "but not in TBSCertificate.",
                            0);
            }
            final Asn1ObjectIdentifier hashOid =
                    innerPssParams.getHashOid();
            pssParams = new PssParameters((Asn1Sequence)
                    algId.getParameters(), hashOid);
            hashAlgorithm = PssHashResolver.resolve(pssParams.getHashOid());
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA1) ) {
            hashAlgorithm = new Sha1Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA224) ) {
            hashAlgorithm = new Sha224Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA256) ) {
            hashAlgorithm = new Sha256Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA384) ) {
            hashAlgorithm = new Sha384Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA512) ) {
            hashAlgorithm = new Sha512Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_224) ) {
            hashAlgorithm = new Sha3_224Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_256) ) {
            hashAlgorithm = new Sha3_256Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_384) ) {
            hashAlgorithm = new Sha3_384Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_512) ) {
            hashAlgorithm = new Sha3_512Hash();
        }
        else if ( signatureAlgorithm.matches( Asn1ObjectIdentifier.OID_MD5) ) {
            hashAlgorithm = new Md5Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_MD2) ) {
            hashAlgorithm = new Md2Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_MD4) ) {
            hashAlgorithm = new Md4Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_RIPEMD160) ) {
            hashAlgorithm = new Ripemd160Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA512_ALT) ) {
            hashAlgorithm = new Sha512Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA224_ALT) ) {
            hashAlgorithm = new Sha224Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA256_ALT) ) {
            hashAlgorithm = new Sha256Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA384_ALT) ) {
            hashAlgorithm = new Sha384Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_512_ALT) ) {
            hashAlgorithm = new Sha3_512Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_224_ALT) ) {
            hashAlgorithm = new Sha3_224Hash();
        }
        else if ( signatureAlgorithm.matches(Asn1ObjectIdentifier.OID_SHA3_256_ALT) ) {
            hashAlgorithm = new Sha3_256Hash();
        }
        else if ( signatureAlgorithm.matches( Asn1ObjectIdentifier.OID_SHA3_384_ALT) ) {
            hashAlgorithm = new Sha3_384Hash();
        }
        else {
            // Any OID outside the table ends parsing, so signatureValue stays unset for such a
            // certificate.
            throw new ParseException("Unknown hash algorithm used by this " + "attribute certificate: " + algId.toString(), 0);
        }
        // The signature is the content of the BIT STRING at element 2 of the certificate sequence.
        signatureValue = ((Asn1BitString) certSequence.get(2)).getBytes();
    }

    /**
     * Sets exactly one group of subject fields, chosen by the context tag: 0 for a base
     * certificate reference, 1 for entity names, 2 for an object digest.
     */
    private final void parseSubject(final Asn1TaggedObject subjectChoice)
    throws ParseException
    {
        switch(subjectChoice.getTagNumber()) {
            case 0: {
                // baseCertificateID
                Asn1Sequence choice = (Asn1Sequence) subjectChoice.getImplicitObject(16);
                // A sequence with fewer than two elements cannot hold both issuer and serial, so
                // the value is read again as an explicitly tagged sequence.
                if (choice.size() < 2) {
                    // the base certificate ID may be tagged once more
                    choice = (Asn1Sequence) subjectChoice.getExplicitObject();
                }
                final Asn1Sequence issSeq = (Asn1Sequence) choice.get(0);
                // ISSUER
                Asn1TaggedObject tmp = (Asn1TaggedObject) issSeq.get(0);
                // Only issuer tags 0 and 4 are handled. Any other tag leaves baseCertIssuer null
                // while the serial is still read, and print then omits the whole base certificate
                // block.
                switch(tmp.getTagNumber()) {
                    case 0: {
                            // other name
                            final Asn1Sequence subjSeq = (Asn1Sequence)
                                tmp.getImplicitObject(16);
                            final Asn1ObjectIdentifier objName = (Asn1ObjectIdentifier)
                                    subjSeq.get(0);
                            // The other-name form is accepted only for the one expected OID. Its
                            // name is then taken from the first element of the implicitly tagged
                            // value at position 1.
                            if(objName.matches(Asn1ObjectIdentifier.OID_OTHER_NAME)) {
                                final Asn1Sequence otherName = (Asn1Sequence)
                                        ((Asn1TaggedObject) subjSeq.get(1)).
                                            getImplicitObject(16);
                                final Asn1Sequence subjChoice = (Asn1Sequence)
                                        otherName.get(0);
                                baseCertIssuer = new X500Name(subjChoice);
                                break;
                            }
                            throw new ParseException("Found unknown type " + objName.toString() + " in base cert " +
                                    "issuer other name", 0);
                        }
                    case 4: {
                            // try the inner value first, then the implicitly tagged sequence
                            Asn1Sequence seq = null;
                            // Any exception from the explicit reading, including a failed cast or
                            // a name parse error, falls back to reading the tag as an implicit
                            // SEQUENCE.
                            try {
                                seq = (Asn1Sequence) tmp.getExplicitObject();
                                baseCertIssuer = new X500Name(seq);
                            }
                            catch(Exception e){
                                seq = (Asn1Sequence) tmp.getImplicitObject(16);
                                baseCertIssuer =  new X500Name(seq);
                            }
                            break;
                        }
                }
                // serial number
                baseSerialNumber = ((ASN1Integer) choice.get(1)).getBigInteger();
                break;
            }
            case 1: {
                // entity name
                final Asn1Sequence entityNamesSeq = (Asn1Sequence)
                        subjectChoice.getImplicitObject(16);
                // Each call creates a new vector, so a second entity-name choice in a version
                // value 1 holder replaces the names of the first.
                entityNames = new Vector<>();
                for(int i = 0 ; i < entityNamesSeq.size(); i++) {
                    final GeneralName tmp = new GeneralName((Asn1TaggedObject)
                                entityNamesSeq.get(i));
                    entityNames.add(tmp);
                }
                break;
            }
            case 2: {
                // object digest
                final Asn1Sequence digInfoSeq = (Asn1Sequence)
                        subjectChoice.getImplicitObject(16);
                // Element 0 is always skipped and element 1 is skipped too when it is an OID. For
                // [x, algSeq, bits] the algorithm is at 1 and the digest at 2; for [x, oid,
                // algSeq, bits] they are at 2 and 3.
                int index = 1;
                if(digInfoSeq.get(1) instanceof Asn1ObjectIdentifier) {
                    // skip the optional object type identifier
                    index++;
                }
                // digest algorithm
                digestAlgorithm = ((Asn1ObjectIdentifier)
                        ((Asn1Sequence) digInfoSeq.get(index++)).get(0));
                // digest
                digest = ((Asn1BitString) digInfoSeq.get(index)).getBytes();
                break;
            }
            default: {
                throw new ParseException("Found tag " + subjectChoice.getTagNumber() + " in " +
                        "AttributeCertificateInfo.subject. But only 0, 1 and 2 are allowed.", 0);
            }
        }
    }

    /**
     * Each GeneralName overwrites issuer, so the last entry wins. An empty sequence leaves issuer
     * at whatever an earlier call set, or null.
     */
    private final void parseIssuer(final Asn1Sequence issuerSeq)
    throws ParseException
    {
        // each name overwrites the issuer, so the last one is kept
        for (int i = 0; i < issuerSeq.size(); i++) {
            final GeneralName tmp = new GeneralName((Asn1TaggedObject)
                    issuerSeq.get(i));
            issuer = tmp.getDirectoryName();
        }
    }

    @Override
    public byte[] getEncoded()
    {
        // Returns the encoding of certSequence, which is the inner sequence when parse unwrapped a
        // leading type OID.
        return certSequence.getEncoded();
    }

    @Override
    public void writeTo(OutputStream output)
    throws IOException
    {
        certSequence.writeTo(output);
    }

    @Override
    public String print(String indent, boolean indentFirst) throws ParseException
    {
        // Each level adds four spaces to the caller's indent; s1 to s3 frame the nested blocks and
        // s5 indents the continuation lines of the signature.
        final String s1 = indent + "    ";
        final String s2 = indent + "        ";
        final String s3 = indent + "            ";
        final String s4 = indent + "                ";
        final String s5 = indent + "                    ";
        final String s6 = indent + "                        ";
        StringBuffer strBuf = new StringBuffer();
        if ( indentFirst )
            strBuf.append(indent);
        strBuf.append("{\n");
        strBuf.append(s1 + "attributeCertificateInfo = \n");
        strBuf.append(s1 + "{\n");
        strBuf.append(s2 + "version = " + version + '\n');
        // The subject blocks are printed independently for each non-null field, so a holder that
        // set several subject kinds shows them all.
        if(null != baseCertIssuer) {
            strBuf.append(s2 + "subject (reference to base certificate) = \n");
            strBuf.append(s2 + "{\n");
            strBuf.append(s3 + "issuer = \n");
            strBuf.append(baseCertIssuer.print(s3, true) + '\n');
            strBuf.append(s3 + "serialNumber base cert = " + baseSerialNumber.toString(10) + '\n');
            strBuf.append(s2 + "}\n");
        }
        if(null != entityNames) {
            strBuf.append(s2 + "subject (entity names) = \n");
            strBuf.append(s2 + "{\n");
            for(int i = 0; i < entityNames.size(); i++) {
                final Asn1Value general = entityNames.get(i);
                strBuf.append(general.print(s3, true) + '\n');
            }
            strBuf.append(s2 + "}\n");
        }
        if(null != digest) {
            strBuf.append(s2 + "subject (digest) = \n");
            strBuf.append(s2 + "{\n");
            strBuf.append(s3 + "digest algorithm = " + digestAlgorithm + '\n');
            strBuf.append(s3 + "digest = " + HexUtil.toHex(digest) + '\n');
            strBuf.append(s2 + "}\n");
        }
        strBuf.append(s2 + "issuer = \n");
        strBuf.append(issuer.print(s2, true) + '\n');
        strBuf.append(s2 + "signature algorithm = " + signatureAlgorithm.toString() + '\n');
        strBuf.append(s2 + "serialNumber = " + serialNumber.toString(10) + '\n');
        strBuf.append(s2 + "valid not before = " + validFrom.toString() + '\n');
        strBuf.append(s2 + "valid not after = " + validUntil.toString() + '\n');
        strBuf.append(s2 + "attributes = \n");
        strBuf.append(s2 + "{\n");
        // Attributes are printed in HashMap iteration order, which does not follow their order in
        // the encoding; all values of one OID are printed one after another.
        final Collection<CertExtension[]> coll = attributes.values();
        Iterator<CertExtension[]> iter = coll.iterator();
        while (iter.hasNext()) {
            final CertExtension[] values = iter.next();
            for (CertExtension value : values) {
                strBuf.append(value.getOid().print(s3, true));
                strBuf.append(" = ");
                strBuf.append(value.print(s3, false) + '\n');
            }
        }
        strBuf.append(s2 + "}\n");
        // The extensions header appears only when at least one extension was parsed, while the
        // attributes block is always printed, even when empty.
        if(extensions.size() > 0) {
            // only if we really have some
            strBuf.append(s2 + "extensions = \n");
            strBuf.append(s2 + "{\n");
            final Iterator<CertExtension> ext = extensions.iterator();
            while (ext.hasNext()) {
                final CertExtension exten = ext.next();
                strBuf.append(exten.getOid().print(s3, true));
                strBuf.append(" = ");
                strBuf.append(exten.print(s3, false) + '\n');
            }
            strBuf.append(s2 + "}\n");
        }
        strBuf.append(s1 + "}\n");
        // Only the OID of the outer signature algorithm, element 0 of its sequence, is shown.
        final Asn1Sequence tmp = (Asn1Sequence) certSequence.get(1);
        strBuf.append(s1 + "signatureAlgorithm = " + tmp.get(0).toString() + '\n');
        // the parameters of the signature algorithm are not dumped
        strBuf.append(s1 + "signatureValue =");
        // With indentFirst false the first 16 bytes follow the label after a space, and each
        // further group of 16 bytes starts a new line at indent s5.
        this.writeSignatureValue(signatureValue, strBuf, s5, false);
        strBuf.append('\n');
        strBuf.append(indent + "}");
        return strBuf.toString();
    }

    /**
     * This function parses such an attribute sequences and returns a map of attributes
     * contained in the AttributeCertificateInfo of an attribute certificate.
     * All values of one attribute type are collected in an array under its OID.
     */
    public static HashMap<Asn1ObjectIdentifier, CertExtension[]> parseAttributes(Asn1Sequence attrs)
        throws ParseException
    {
        // An empty input sequence gives an empty map. Each element must be a sequence holding an
        // attribute OID followed by a collection of values.
        HashMap<Asn1ObjectIdentifier, CertExtension[]> attributes = new HashMap<>();
        for(int i = 0; i < attrs.size(); i++) {
            // add this to the attribute map
            final Asn1Sequence attrSet = (Asn1Sequence) attrs.get(i);
            final Asn1ObjectIdentifier id = (Asn1ObjectIdentifier)
                                                attrSet.get(0);
            // The value collection is cast to Asn1Sequence, and each of its elements becomes one
            // CertExtension under the same attribute OID.
            final Asn1Sequence attr = (Asn1Sequence) attrSet.get(1);
            int index = 0;
            while (index < attr.size()) {
                final Asn1Value value = attr.get(index);
                try {
                    final CertExtension attrObj = CertExtension.create(value, id,
                                                                         false, false);
                    // The key is the OID reported by the created object, not id itself, so values
                    // are grouped by what CertExtension.create returns.
                    CertExtension[] otherAttrs = attributes.get(attrObj.getOid());
                    final int arrayLen = (null == otherAttrs) ? 0 : otherAttrs.length;
                    // The array grows by one per value through copying; two values under one OID
                    // give an array of length 1 and then of length 2, in input order.
                    CertExtension[] newAttrs = new CertExtension[arrayLen + 1];
                    for (int idx = 0; idx < arrayLen; idx++) {
                        newAttrs[idx] = otherAttrs[idx];
                    }
                    newAttrs[arrayLen] = attrObj;
                    attributes.put(attrObj.getOid(), newAttrs);
                } catch (IOException ioe) {
                    // The error offset is the index of the attribute in attrs, not the position of
                    // the failing value inside it.
                    throw new ParseException("Cannot parse attribute:  " + ioe.getMessage(),
                                             i);
                }
                index++;
            }
        }
        return attributes;
    }
    
    /**
     * Writes one line per value as "oid = value", in HashMap iteration order; an empty map gives
     * an empty string.
     */
    public static String attributesToString(HashMap<Asn1ObjectIdentifier, CertExtension[]> attributes)
    {
        StringBuffer buf = new StringBuffer();
        final Collection<CertExtension[]> coll = attributes.values();
        Iterator<CertExtension[]> iter = coll.iterator();
        while (iter.hasNext()) {
            final CertExtension[] values = iter.next();
            for (CertExtension value : values) {
                buf.append(value.getOid().toString());
                buf.append(" = ");
                buf.append(value.toString() + '\n');
            }
        }
        return buf.toString();
    }
}
