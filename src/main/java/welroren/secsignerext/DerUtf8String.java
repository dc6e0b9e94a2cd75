/*
 * Holds the raw bytes of an ASN.1 UTF8String, writes them back as universal tag 12 behind a DER
 * header, and renders them as text for pretty printing. In that text, an 'È' followed by one of a,
 * o, u, A, O or U becomes the matching umlaut.
 */
package welroren.secsignerext;

 /**
 * Represents a Primitive ASN.1 UTF8String. 
 */
public class DerUtf8String extends Asn1Value implements java.io.Serializable
{
    /**
     * Constructs a <code>DerUtf8String</code> object from the supplied
     * DER encoded UTF8String.
     *
     * @param val The DER encoded UTF8String value.
     */
    protected DerUtf8String (byte[] val)
    {
        setContents(val);
    }

    @Override
    public long getContentLength()
    {
        return contents.length;
    }

    @Override
    public long getEncodedLength()
    {
        // The header size depends only on the content length, since any tag below 31 takes one
        // identifier octet; e.g. 5 content bytes give a 2 byte header, so 7 in all.
        try {
            java.io.ByteArrayOutputStream baosJ = new java.io.ByteArrayOutputStream();
            long length = getContentLength();
            return DerDecoder.writeHeader(baosJ, 4, false, false, length) + length;
        } catch (java.io.IOException e) {
            throw new Error("IOException baosJ: " + e.getMessage());
        }
    }

    @Override
    public void writeTo(java.io.OutputStream os)
            throws java.io.IOException
    {
        DerDecoder.writeHeader(os, 12, false, false, getContentLength());
        os.write(contents);
    }

    /**
     * Indicates if this <code>DerUtf8String</code> object contains string data.
     *
     * @return Returns <code>true</code>.
     */
    @Override
    public boolean isString()
    {
        return true;
    }
    @Override
    public String print(String indent, boolean indentFirst)
    {
        StringBuffer sb = new StringBuffer();
        if (indentFirst)
            sb.append(indent);

        String value;
        try {
            value = new String(contents, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // If UTF-8 is unavailable, the bytes are decoded with the platform charset and
            // returned without umlaut folding.
            sb.append(new String(contents));
            return sb.toString();
        }
        // 'È' followed by a vowel stands for that vowel with an umlaut; any other 'È' stays
        int from = 0;
        while (true) {
            int i = value.indexOf('È', from);
            // Stops when no 'È' remains or when it is the last char, so a trailing 'È' is kept as
            // is.
            if (0 > i || i >= value.length() - 1)
                break;
            char c = value.charAt(i + 1);
            switch (c) {
                case 'a':
                    c = 'ä';
                    break;
                case 'u':
                    c = 'ü';
                    break;
                case 'o':
                    c = 'ö';
                    break;
                case 'A':
                    c = 'Ä';
                    break;
                case 'U':
                    c = 'Ü';
                    break;
                case 'O':
                    c = 'Ö';
                    break;
                default:
                    // Resumes the search after this 'È', which is left unchanged because no umlaut
                    // vowel follows it.
                    from = i + 1;
                    continue;
            }
            // Replaces the two-char pair with one char; e.g. "MÈuller" with i=1 gives "M" + 'ü' +
            // "ller" = "Müller". The search start stays put since the 'È' is gone.
            String part1 = value.substring(0, i);
            String part2 = "";
            if (i < value.length() - 2) {
                part2 = value.substring(i + 2);
            }
            // and new char
            value = part1 + c + part2;
        }
        sb.append(value);

        return sb.toString();
    }
}
