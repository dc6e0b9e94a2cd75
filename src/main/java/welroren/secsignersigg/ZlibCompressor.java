/*
 * Compresses a byte array in memory into zlib-format data with the default deflater, and reports
 * any I/O failure as a ParseException at offset zero.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.zip.DeflaterOutputStream;

/**
 * ZlibCompressor provides static methods for Zlib compression.
 *
 */

public class ZlibCompressor
{
  /**
   * Compress the byte array with Zlib.
   *
   */
  public static byte[] compress(byte[] toCompress) throws ParseException 
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(baos);
    try
    {
      deflater.write(toCompress);
      deflater.flush();
      // Closing finishes the deflate stream and writes the zlib trailer, so the buffer must be
      // read only after this call or its output is cut short.
      deflater.close();
    }
    catch (IOException e)
    {
      throw new ParseException("Compress error: " + e, 0);
    }
    return baos.toByteArray();  
  }

}
