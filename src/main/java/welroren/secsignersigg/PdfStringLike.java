package welroren.secsignersigg;

import java.nio.charset.Charset;
import java.text.ParseException;

/**
 * Base interface for all objects that can be converted to a string
 *
 */
public interface PdfStringLike
{
  /**
   * Return the string as text.
   *
   * @return String
   */
  public String asText() throws ParseException;

  /**
   * Return the string decoded with the given charset.
   */
  public String decodeText(Charset charset) throws ParseException;

  /**
   * Return this object in a byte array form, eg for comparing to other names.
   *
   * @return byte array (not encoded)
   */
  public byte[] toBytes();

  /**
   * Is this object equal to the given key string?
   *
   * @return true if equal, false otherwise
   */
  public boolean matchesKey(String key);

}
