package welroren.secsignerext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Represents a Primitive ASN.1 UTCTime/GeneralizedTime.
 * 
 */
public class DerTime extends Asn1Value implements java.io.Serializable
{
    /**
     * Returns a pre-configured <code>SimpleDateFormat</code> object for UTC time formatting.
     */
    private final SimpleDateFormat utcFormat()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. GMT
        // makes the digits read as UTC before any offset is applied.
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmm");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f;
    }
    
    /**
     * Returns a pre-configured <code>SimpleDateFormat</code> object for Generalized time formatting.
     */
    private final SimpleDateFormat generalizedFormat()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f;
    }
    
    /**
     * Constructs a <code>DerTime</code> object from the supplied DER encoded UTCTime/GeneralizedTime.
     *
     * @param val The DER encoded UTCTime/GeneralizedTime value.
     * 
     * @param isGeneralizedTime If the supplied UTCTime/GeneralizedTime byte array is encoded in the form:
     * yyyyMMddHHmm instead of the traditional UTCTime form: yyMMddHHmm this should be set to
     * <code>true</code>. Otherwise it should be set to <code>false</code>.
     *  
     * @throws ParseException if the supplied DER encoded UTCTime/GeneralizedTime cannot be
     * parsed.
     */
    protected DerTime(byte[] val, boolean isGeneralizedTime)
            throws ParseException
    {
        // The raw bytes are kept for writeTo; the parsed fields only serve getDate and printing.
        setContents(val);
        this.generalized = isGeneralizedTime;
        this.hasSeconds = false;
        String str;
        try {
            str = new String(val, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new ParseException("ASN.1 time does not know UTF-8. " +
                    HexUtil.toHex(val) + ": " + e.getMessage(), 0);
        }
        // Empty contents leave time null, which prints as "null".
        if (str.length() > 0) {
            try {
                int yearDigits = 0;
                Calendar calendar = new GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
                if (isGeneralizedTime) {
                    // The first 12 characters are yyyyMMddHHmm, and seconds, fraction or zone
                    // follow. A shorter string throws IndexOutOfBoundsException, which is reported
                    // as ParseException.
                    time = generalizedFormat().parse(str.substring(0, 12));
                    yearDigits = 4;
                    calendar.setTime(time);
                } else {
                    // UTCTime has a two-digit year. The century that yy picks is replaced just
                    // below.
                    time = utcFormat().parse(str.substring(0, 10));
                    yearDigits = 2;
                    calendar.setTime(time);
                    int year = calendar.get(Calendar.YEAR);
                    year %= 100;  // drop the century
                    // Two-digit years 00..49 mean 2000..2049 and 50..99 mean 1950..1999. For
                    // example, 491231235959Z is in 2049 and 500101000000Z is in 1950.
                    if (year < 50) {
                        year += 2000;
                    } else {
                        year += 1900;
                    }
                    calendar.set(Calendar.YEAR, year);
                }
                // The character right after the minutes is Z, an offset sign, or the first seconds
                // digit. It is at index 10 for UTCTime and at index 12 for GeneralizedTime.
                switch (str.charAt(8 + yearDigits)) {
                case 'Z':
                    break;
                case '-':
                case '+':
                    // The offset has the form +hhmm or -hhmm, five characters with the sign.
                    parseOffset(str.substring(8 + yearDigits, 13 + yearDigits));
                    break;
                default:
                    // Any other character must begin two seconds digits, or NumberFormatException
                    // becomes a ParseException.
                    int secs = Integer.parseInt(str.substring(8 + yearDigits, 10 + yearDigits));
                    calendar.set(Calendar.SECOND, secs);
                    this.hasSeconds = true;
                    // Seconds with nothing after them are taken as GMT.
                    if (str.length() > 10 + yearDigits) {
                        switch (str.charAt(10 + yearDigits)) {
                        case 'Z':
                            break;
                        case '.':  // fractional seconds
                            int fractionFrom = 11 + yearDigits;
                            int i = fractionFrom;
                            // Scans the fraction digits; a fraction that runs to the end of the
                            // string throws IndexOutOfBoundsException, which is reported as
                            // ParseException.
                            for (; Character.isDigit(str.charAt(i)); i++) {
                            }
                            // The fraction is kept as text only and is not added to time.
                            this.fraction = str.substring(fractionFrom, i);
                            switch (str.charAt(i)) {
                            case 'Z':
                                break;
                            case '+':
                            case '-':
                                parseOffset(str.substring(i, i + 5));
                                break;
                            default:
                                throw new ParseException("ASN.1 time after fraction " + str, 0);
                            }
                            break;
                        case '+':
                        case '-':
                            parseOffset(str.substring(10 + yearDigits, 15 + yearDigits));
                            break;
                        default:
                            throw new ParseException("Invalid ASN.1 time: " + str, 0);
                        }
                    }
                }
                // Without an offset the offset fields stay 0 and time is unchanged.
                time = calendar.getTime();
                // A positive offset is subtracted to reach UTC. For example, 1200+0130 gives
                // offsetMillis 5400000 and 10:30 UTC.
                long offsetMillis = (offsetHours * 60L + offsetMinutes) * 60000L;
                time = new Date(time.getTime() + (positive ? -offsetMillis : offsetMillis));
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new ParseException("Invalid ASN.1 time '" + str + "': " + e.getMessage(), 0);
            }
        }
    }

    /**
     * Help method parsing a offset time zone.
     *
     * @param str A five character offset including its sign (e.g. +0100, -0130)
     */
    private final void parseOffset(String str)
    {
        // The digits after the sign are hhmm; a non-digit throws NumberFormatException, which the
        // constructor catches.
        this.offsetHours = Integer.parseInt(str.substring(1, 3));
        this.offsetMinutes = Integer.parseInt(str.substring(3, 5));
        this.positive = Character.valueOf('+').equals(Character.valueOf(str.charAt(0)));
    }

    @Override
    public long getContentLength()
    {
        // The content length is the raw text as it was read.
        return contents.length;
    }

    @Override
    public long getEncodedLength()
    {
        try {
            java.io.ByteArrayOutputStream baosI = new java.io.ByteArrayOutputStream();
            long length = getContentLength();
            // Every tag below 31 gives a header of the same size, so tag 4 yields the same count
            // as tag 23 or 24.
            return DerDecoder.writeHeader(baosI, 4, false, false, length) + length;
        } catch (java.io.IOException e) {
            throw new Error("IOException baosI: " + e.getMessage());
        }
    }

    @Override
    public void writeTo(java.io.OutputStream os)
            throws java.io.IOException
    {
        // Tag 24 is for GeneralizedTime and 23 for UTCTime; the stored bytes are written back
        // unchanged.
        DerDecoder.writeHeader(os, this.generalized ? 24 : 23, false, false, getContentLength());
        os.write(contents);
    }

    /**
     * Returns a <code>java.util.Date</code> object corresponding to the
     * UTCTime/GeneralizedTime stored in this <code>DerTime</code> object.
     *
     * @return Returns the <code>java.util.Date</code>.
     */
    public Date getDate()
    {
        return this.time;
    }

    /**
     * Returns a String of characters that represents this "ASN.1" value
     * in a specific format used for pretty printing.
     *
     * @param indent
     *        What indentation to use. Implementors should produce a corresponding
     *        indentation (using the indent String given) for all output lines.
     *
     * @param indentFirst
     *        If true, the indent is written before the value too.
     *
     * @return
     *        Returns a String of characters that represents this "ASN.1" value
     *        in a specific format used for pretty printing.
     */
    @Override
    public String print(String indent, boolean indentFirst)
    {
        // This formatter uses the JVM default time zone, not GMT.
        return formatWith(indent, indentFirst,  
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z"));
    }
    
    /**
     * Returns a String of characters that represents the date of this "ASN.1" value
     * in a specific format used for pretty printing.
     * @param indent
     *        What indentation to use. Implementors should produce a corresponding
     *        indentation (using the indent String given) for all output lines.
     *
     * @param indentFirst
     *        If true, the indent is written before the value too.
     *
     * @return
     *        Returns a String of characters that represents this "ASN.1" value
     *        in a specific format used for pretty printing.
     */
    public String formatDate(String indent, boolean indentFirst)
    {
        return formatWith(indent, indentFirst,  
                new SimpleDateFormat("dd.MM.yyyy"));
    }
    
    private final String formatWith(String indent, boolean indentFirst,
            SimpleDateFormat format)
    {
        StringBuffer sb = new StringBuffer();
        if (indentFirst)
            sb.append(indent);

        // A null time prints as the text "null".
        sb.append(this.time == null ? null : format.format(this.time));

        return sb.toString();
    }

    private int offsetHours;
    private int offsetMinutes;
    private boolean positive;
    private String fraction;
    private boolean hasSeconds;
    private boolean generalized;
    private java.util.Date time;
}
