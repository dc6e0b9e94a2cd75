package welroren.secsignersigg;

import java.text.ParseException;

/**
 * A parse exception with an accessor for the error offset.
 *
 */
public class FontParseException extends ParseException
{
  public FontParseException(String message, int errorOffset)
  {
    super(message, errorOffset);
  }


  /**
   * Error offset. Returns same as {@link
   * java.text.ParseException#getErrorOffset getErrorOffset()}.
   */
  public int errorOffset()
  {
    // Same value as getErrorOffset(); this accessor only gives it a shorter name.
    return getErrorOffset();
  }


  /**
   * The verification result that this exception stands for: its error offset.
   */
  public int getResultCode()
  {
    return getErrorOffset();
  }

} // FontParseException
