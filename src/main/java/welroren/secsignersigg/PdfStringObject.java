package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * This class represents a PDF string object (a sequence of non-unicode bytes). 
 *
 */
public class PdfStringObject extends PdfObjectBase implements Serializable
{
    /**
    * Constructor. Create a new PDF string object from the given bytes.
    *
    * @param data PDF string encoded value in bytes
    */
    protected PdfStringObject(byte[] data) {setData(data);}

  /**
  * Constructor. Create a new PDF string object using the specified string.
  */
  public PdfStringObject(String data)
  {
  super();

    bytes = StringEncoding.encode(data);

    // store the encoded bytes
    setData(bytes);
  } // PdfStringObject

    /**
    * getLength() uses the byte value as the actual length.
    *
    * @return long length (not encoded)
    */
  @Override
  public long getLength() {return bytes.length;}

    /**
    * getEncodedLength() for PDF string objects is the length of the byte array
    * count encoded into the stream PLUS the length of the byte array itself.
    *
    * @return long encoded length
    */
  @Override
  public long getEncodedLength()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      long length = getLength();

      // Total is payload length plus the bytes the length prefix takes; the prefix is written into
      // a throwaway buffer only to count them.
      return(length + ByteWriter.writeLength
                     (baos, 4, false, false, length));
    }
    catch(IOException ioe)
    {
      // A ByteArrayOutputStream is not expected to raise IOException, so it is rethrown as an
      // Error.
      throw new Error(("IOException baosJ: " + ioe.getMessage()));
    } // try
  } // getEncodedLength

    /**
    * writeTo streams out the byte array count, then the array.
    *
    * @exception IOException if some error during encoding
    */
  @Override
  public void writeTo(OutputStream os) throws IOException
  {
    /* how many bytes? */ 
        ByteWriter.writeLength(os, 12, false, false, getLength());

    /* Now write out the actual array */
        os.write(bytes);

  } // writeTo

    /**
    * isStringObject
    */
  @Override
  public boolean isStringObject() {return true;}

  /**
   * Replaces umlaut sequences in the string data: character 200 followed by
   * A, O, U, a, o or u becomes the corresponding umlaut; with any other
   * following character, character 200 is removed.
   *
   * @param prefix Prepended to the result if withPrefix is true.
   * @param withPrefix Whether the prefix is prepended.
   * @return The converted string.
   */
  @Override
  public String replaceUmlauts(String prefix, boolean withPrefix)
  {
    StringBuffer ret = new StringBuffer();

    if(withPrefix==true)
    {
      ret.append(prefix);
    } // if

    try
    {
      // The bytes are decoded as UTF-8; if that charset were unavailable, the platform default is
      // used below.
      String s = new String(bytes,"UTF-8");

      while (true)
      {
        int pos = s.indexOf((char)200);

        // Stops when no marker remains or when it is the last character, which is then kept as is.
        if (0 > pos || pos >= s.length() - 1)
        {
          ret.append(s);
          break;
        } // if

        char nextLetter = s.charAt(pos+1);
        // Any letter other than these six is kept, and only the marker before it is removed.
        if(nextLetter == 'A') nextLetter = '\u00c4';
        else if(nextLetter == 'O') nextLetter = '\u00d6';
        else if(nextLetter == 'U') nextLetter = '\u00dc';
        else if(nextLetter == 'a') nextLetter = '\u00e4';
        else if(nextLetter == 'o') nextLetter = '\u00f6';
        else if(nextLetter == 'u') nextLetter = '\u00fc';

        String before = s.substring(0,pos);
        String after="";
        if (pos < s.length() - 2)
        {
          after = s.substring(pos + 2);
        }
        // Each pass removes one marker, so the loop ends; a marker produced in place of another is
        // processed again.
        s = before + nextLetter + after;

      } // while
    }
    catch(UnsupportedEncodingException uee)
    {
      ret.append(new String(bytes));
    }

    return ret.toString();
  } // replaceUmlauts


} // PdfStringObject
