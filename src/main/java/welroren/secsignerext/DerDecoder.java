package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Vector;

/**
 * This class provides a decoder for DER byte streams and utility methods for
 * generating DER bytes.
 */
public class DerDecoder
{

    /**
     * Gives the decoder the ability to limit input.
     *
     * @param is the input stream to parse and decode
     * @param maxCount The maximum count of input bytes. If the input has a greater length an
     * error will be thrown at the moment when the input length is detected.
     * @throws ParseException in case of an encoding error
     * @throws IOException in case of an I/O error
     * @return the decoded object
     */
    public static Asn1Value decodeLimited(InputStream is, int maxCount)
            throws ParseException, IOException
    {
        Asn1Value retVal = null;
        int c = is.read();
        // The first identifier octet is kept so that the end-of-contents marker 00 00 can be
        // recognised below.
        int lastTag = c;
        // Does not end with EOF
        if (0 > c)
            throw new ParseException("EOF when trying to read identifier octet", 0);
        // Bit 0x80 marks the context-specific class and 0x40 the application class; both set means
        // private. Bit 0x20 marks a constructed encoding.
        boolean contextSpecific = ((c & 0x80) == 0x80);
        boolean application = ((c & 0x40) == 0x40);
        boolean constructed = ((c & 0x20) == 0x20);
        int tag = c & 0x1F;
        // read the additional tag
        if ((tag & 31) == 31) {
            tag = 0;
            do {
                c = is.read();
                if (0 > c)
                    throw new ParseException("EOF when trying to read identifier octet", 0);
                tag <<= 7;
                tag |= c & 127;
            } while ((c & 128) == 128);
        }
        c = is.read();
        if (0 > c)
            throw new ParseException("EOF when trying to read length octet", 0);
        long length = 0;
        boolean indefinite = false;
        Vector inner = null;

        // Shortform
        if ((c & 0x80) == 0) {
            length = c;
            // end-of-contents octets terminating an indefinite length encoding
            if (lastTag == 0 && length == 0)
                return null;
        } else {
            // Long form: the low seven bits count the length octets that follow, big-endian. For
            // example, 82 01 F4 is a length of 500.
            int num = c & 0x7F;
            if (0x0 == num) { // indefinite length encoding
                indefinite = true;
                // in this case only constructed types may be used
                if (constructed) {
                    inner = new Vector();
                    for ( ; ; ) {
                        Asn1Value temp = decodeLimited(is, maxCount);
                        if (null == temp)
                            break;
                        inner.addElement(temp);
                    }
                } else
                    throw new ParseException("DER decoder: Only constructed types allowed " +
                            "for indefinite length encoding.", 0);
            } else if (num > 4) {
                // length has more than what an integer can hold
                throw new ParseException("Decoding error: There are " + num + " DER length octets. " +
                        "Cannot handle more than four.", 0);
            }
            // For an indefinite length num is 0, so this loop reads nothing and length stays 0.
            for (int i = 0; i < num; i ++) {
                c = is.read();
                if (0 > c)
                    throw new ParseException("EOF when trying to read length octet", 0);
                length <<= 8;
                length |= c;
            }
        }
        // Four length octets can reach 4294967295, above any int maxCount, so this check also
        // keeps the later int casts of length in range.
        if (maxCount < length)
            throw new ParseException("Decoding error: DER value has a length of " + length + " " +
                    "bytes. Cannot handle more than " + maxCount, 0);
        // a universal primitive NULL is read without contents
        if (!contextSpecific && !application && !constructed && tag == 0x05)
            length = 0;
        byte[] value = null;
        // A definite length is read into memory in full before the type is chosen.
        if (!indefinite) {
            value = readValue(is, length);
        }
        // Tagged objects keep their raw content bytes; the caller decides how to read the inner
        // value.
        if (contextSpecific || application) {
            // tagged object
            if (!indefinite) {
                if (null != value) {
                    // the inner value is already present
                    retVal = new Asn1TaggedObject(tag, application, contextSpecific, constructed, value);
                } else {
                    retVal = new Asn1TaggedObject(tag, application, contextSpecific, constructed, is, length);
                }
            } else {
                // join the encodings of the inner values
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // For an indefinite length, the children's encodings are joined end to end to form
                // the content.
                for (int i = 0; i < inner.size(); i ++) {
                    Asn1Value tmp = (Asn1Value)inner.elementAt(i);
                    baos.write(tmp.getEncoded());
                }
                value = baos.toByteArray();
                if (null != value)
                    retVal = new Asn1TaggedObject(tag, application, contextSpecific, constructed, value);
                else
                    retVal = new Asn1TaggedObject(tag, application, contextSpecific, constructed, is, length);
            }
        } else if (indefinite) {
            Asn1Sequence containerVal = null;
            int size = inner.size();
            switch (tag) {
                // A constructed OCTET STRING may hold only OCTET STRING segments. A single segment
                // is returned as it is; several are wrapped into one Asn1OctetString over the
                // list.
                case 4: // TAG_OCTETSTRING
                    containerVal = new Asn1Sequence(true);
                    for (int i = 0; i < size; i ++) {
                        retVal = (Asn1Value)inner.elementAt(i);
                        if (!(retVal instanceof Asn1OctetString)) {
                            throw new ParseException("DER decoder: tag in indefinite octet string mismatch at " + i + ": " + retVal.getClass().getName(), 0);
                        } else
                            containerVal.add(retVal);
                    }
                    // skip the unnescessary wrap
                    if (1 != size)
                        retVal = new Asn1OctetString(containerVal);
                    // Cleared so that the shared loop below does not add the segments a second
                    // time.
                    containerVal = null;
                    break;
                case 16: // TAG_SEQUENCE
                    containerVal = new Asn1Sequence(true);
                    break;
                case 17: // TAG_SET
                    containerVal = new Asn1Sequence(false);
                    break;
                default:
                    throw new ParseException("DER decoder: Only SET and SEQUENCE allowed for indefinite length encoding, not : " + tag, 0);
            }
            // SEQUENCE and SET take the decoded children in their original order.
            if (null != containerVal) {
                for (int i = 0; i < size; i ++) {
                    containerVal.add((Asn1Value)inner.elementAt(i));
                }
                retVal = containerVal;
            }
        } else if (null != value) {
            // the inner value is already present
            switch (tag) {
                // Tags 18, 22, 26 and 27 share one class that records the tag, so they are written
                // back under the same tag.
                case 1: // TAG_BOOLEAN
                    retVal = new Asn1Boolean(value);
                    break;
                case 2: // TAG_INTEGER
                    retVal = new ASN1Integer(value);
                    break;
                case 3: // TAG_BITSTRING
                    retVal = new Asn1BitString(value);
                    break;
                case 4: // TAG_OCTETSTRING
                    retVal = new Asn1OctetString(value, constructed);
                    break;
                case 5: // TAG_NULL
                    retVal = new DerNull();
                    break;
                case 6: // TAG_OBJECTIDENTIFIER
                    retVal = new Asn1ObjectIdentifier(value);
                    break;
                case 10: // TAG_ENUMERATED
                    retVal = new DerEnumerated(value);
                    break;
                case 12: // TAG_UTF8STRING
                    retVal = new DerUtf8String(value);
                    break;
                case 16: // TAG_SEQUENCE
                    retVal = new Asn1Sequence(value, true);
                    break;
                case 17: // TAG_SET
                    retVal = new Asn1Sequence(value, false);
                    break;
                case 18: // TAG_NUMERIC
                case 22: // TAG_IA5STRING
                case 26: // TAG_VISIBLESTRING
                case 27: // TAG_GENERALSTRING
                    retVal = new Asn1IA5String(value, (byte)tag);
                    break;
                case 19: // TAG_PRINTABLE
                    retVal = new DerPrintableString(value);
                    break;
                case 20: // TAG_T61STRING
                    retVal = new DerTeletexString(value);
                    break;
                case 23: // TAG_UTCTIME
                    retVal = new DerTime(value, false);
                    break;
                case 24: // TAG_GENERALIZEDTIME
                    retVal = new DerTime(value, true);
                    break;
                case 30: // TAG_BMPSTRING
                    retVal = new DerBmpString(value);
                    break;
                default:
                    throw new ParseException("DER decoder found unknown tag: " + tag, 0);
            }
        } else {
            switch (tag) {
                case 4: // TAG_OCTETSTRING
                    retVal = new Asn1OctetString(is, length);
                    break;
                case 16: // TAG_SEQUENCE
                    retVal = new Asn1Sequence(is, length, true);
                    break;
                default:
                    throw new ParseException("DER decoder found unknown tag or did not expect the encoding to be so big: " + tag, 0);
            }
        }
        return retVal;
    }

    /**
     * Reads the given number of value bytes, growing the buffer as the bytes arrive.
     */
    private static byte[] readValue(InputStream is, long length)
            throws ParseException, IOException
    {
        // The buffer starts at no more than 8192 bytes and grows only as bytes arrive, so a large
        // declared length does not allocate memory ahead of the data. A length of 0 returns an
        // empty array.
        int chunk = (int)Math.min(length, 8192L);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        long haveRead = 0;
        while (haveRead < length) {
            // A read may return fewer bytes than asked; the loop goes on until length bytes have
            // arrived. For example, 20000 bytes take at least three reads.
            int added = is.read(buf, 0, (int)Math.min(buf.length, length - haveRead));
            if (0 > added)
                throw new ParseException("EOF when trying to read value", 0);
            baos.write(buf, 0, added);
            haveRead += added;
        }
        return baos.toByteArray();
    }

    /**
     * Decodes an <code>Asn1Value</code> (the root of a data structure) from a
     * Distinguished Encoding Rule byte sequence.
     *
     * @param is The input byte stream.
     *
     * @return
     *        Returns the Asn1Value decoded.
     *
     * @exception ParseException
     *        if the data in the byte array is not a valid DER encoded
     *        ASN.1 data type.
     *
     * @exception IOException
     *        if an I/O error occurs.
     */
    public static Asn1Value decode(InputStream is)
            throws ParseException, IOException
    {
        // The only limit is the int range of the length.
        return decodeLimited(is, Integer.MAX_VALUE);
    }

    /**
     * Decodes an <code>Asn1Value</code> (the root of a data structure) from a
     * Distinguished Encoding Rule byte sequence.
     *
     * @param val
     *       The byte sequence.
     *
     * @return
     *       Returns the Asn1Value decoded.
     *
     * @exception ParseException
     *                            if the data in the byte array is not a valid DER encoded
     *                            ASN.1 data type.
     */
    public static Asn1Value decodeBytes(byte[] val)
            throws ParseException
    {
        // Truncated input ends in ParseException from the EOF checks in decodeLimited.
        ByteArrayInputStream bais = new ByteArrayInputStream(val);
        try {
            return decode(bais);
        } catch (IOException e) { // should not happen
            throw new ParseException("IO error reading the DER bais: " + e.getMessage(), 0);
        }
    }

    /**
     * Creates an <code>Asn1Value</code> with the byte array given as the
     * body of the encoding.
     *
     * @param tag
     *       The encoding value identifying the ASN.1 datatype.
     *       At the moment it cannot be used to construct an <code>Asn1TaggedObject</code>
     *       of explicit tagging.
     *
     * @param value
     *       The byte sequence.
     *
     * @param constructed
     *        if the encoding is constructed.
     *
     * @return
     *        Returns the <code>Asn1Value</code> created from the byte array.
     *
     * @throws ParseException
     * @throws IOException
     */
    public static Asn1Value createFromTag(int tag, byte[] value, boolean constructed)
            throws ParseException, IOException
    {
        // Covers the same universal tags as the definite-length switch in decodeLimited; tagged
        // objects are not built here.
        Asn1Value res = null;
        switch (tag) {
            case 0x12:
            case 0x16:
            case 0x1A:
            case 0x1B:
                res = new Asn1IA5String(value, (byte)tag);
                break;
            case 0x13:
                res = new DerPrintableString(value);
                break;
            case 0x10:
                res = new Asn1Sequence(value, true);
                break;
            case 0x11:
                res = new Asn1Sequence(value, false);
                break;
            case 0x0C:
                res = new DerUtf8String(value);
                break;
            case 0x04:
                res = new Asn1OctetString(value, constructed);
                break;
            case 0x01:
                res = new Asn1Boolean(value);
                break;
            case 0x02:
                res = new ASN1Integer(value);
                break;
            case 0x03:
                res = new Asn1BitString(value);
                break;
            case 0x05:
                res = new DerNull();
                break;
            case 0x06:
                res = new Asn1ObjectIdentifier(value);
                break;
            case 0x17:
                res = new DerTime(value, false);
                break;
            case 0x18:
                res = new DerTime(value, true);
                break;
            case 0x14:
                res = new DerTeletexString(value);
                break;
            case 0x1e:
                res = new DerBmpString(value);
                break;
            case 0x0A:
                res = new DerEnumerated(value);
                break;
            default:
                throw new ParseException("DER decoder found unknown tag: " + tag, 0);
        }
        return res;
    }

    /**
     * Writes an DER header for an octet string with the given length to the
     * output stream.
     * Only universal tag encodings should be used with this method.
     *
     * @param baos The OutputStream where the encoding should be stored into.
     * @param tag The tag of the object represented by the octet string.
     * @param contextSpecific Sets the class bit 0x80 (context-specific), <code>false</code> for a
     * universal tag.
     * @param constructed Indicates if the octet string represents a constructed object.
     * @param len The length of the octet string represented by the DER encoding.
     * @return The length of the encoded (header).
     * @throws IOException in case of I/O errors
     */
    protected static int writeHeader(OutputStream baos, int tag, boolean contextSpecific, boolean constructed, long len)
            throws java.io.IOException
    {
        // The application bit is always clear here.
        return writeHeaderFull(baos, tag, contextSpecific, false, constructed, len);
    }

    /**
     * Writes an DER header for an octet string with the given length to the
     * output stream. 
     * 
     * @param baos The OutputStream where the encoding should be stored into.
     * @param tag The tag of the object represented by the octet string.
     *                 
     * @param contextSpecific Sets the class bit 0x80 (context-specific), <code>false</code> for a
     * universal tag.
     * 
     * @param application Sets the class bit 0x40 (application; private together with
     * contextSpecific).
     * 
     * @param constructed Indicates if the octet string represents a constructed object.
     * @param len The length of the octet string represented by the DER encoding.
     * @return The length of the encoded (header).
     * @throws IOException in case of I/O errors
     */
    protected static int writeHeaderFull(OutputStream baos, int tag, boolean contextSpecific, boolean application,
                                         boolean constructed, long len)
            throws java.io.IOException
    {
        // The header byte count is returned so that callers can add it to the content length.
        int sum = 0;
        // Find the tag
        int c = 0;
        if (contextSpecific)
            c |= 0x80;
        if (application)
            c |= 0x40;
        if (constructed)
            c |= 0x20;
        // Tag numbers below 31 fit into the first octet.
        if (tag < 0x1F) {
            c |= tag;
            baos.write(c);
            sum ++;
        } else {
            // tag is >= 0x1F
            c |= 0x1F;
            baos.write(c);
            sum ++;
            // Counts the base-128 digits of the tag; every digit but the last carries bit 0x80.
            // For example, tag 128 writes 1F 81 00.
            int dup = tag;
            int anz = 0;
            while (0 < dup) {
                dup = dup >> 7;
                anz ++;
            }
            for (int i = anz - 1; i > 0; i --) {
                baos.write((0x80 | ((tag >> (i * 7)) & 0x7F)));
                sum ++;
            }
            baos.write(tag & 0x7F);
            sum ++;
        }
        // Lengths 0..127 take the short form of one octet.
        if (len < 0x80L) {
            baos.write((int) len);
            sum ++;
        } else {
            // Long form: 0x80 ORed with the count of length octets, then the octets big-endian.
            // For example, 500 writes 82 01 F4.
            long dup = len;
            int anz = 0;
            while (0 < dup) {
                dup = dup >> 8;
                anz ++;
            }
            baos.write(0x80 | anz);
            sum ++;
            for (int i = anz - 1; i >= 0; i --) {
                int tmp = (int)((len >> (i * 8)) & 0xFFL);
                if (0 > tmp || 255 < tmp)
                    throw new java.io.IOException("DER len tag " + tmp);
                baos.write(tmp);
                sum ++;
            }
        }
        return sum;
    }
}
