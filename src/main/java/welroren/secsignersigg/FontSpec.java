package welroren.secsignersigg;

/**
 * This class holds details about a PDF font
 *
 */

public class FontSpec
{
  /**
   * The style field has no setter here; it only shows up in toString().
   */
  private String     name;      // font name, eg "\TT1"
  private String     fontName;  // eg /Helvetica
  private float      size;      // font size, eg 9.0
  private int        style;     // font style flags, eg Font.PLAIN
  private FontObject fontObject;

  public String getName()
  {
    return name;
  }

  public void setName( String name)
  {
    this.name = name;
  }

  public String getFontName()
  {
    return fontName;
  }

  public void setFontName( String fontName)
  {
    this.fontName = fontName;
  }

  public float getSize()
  {
    return size;
  }

  public void setSize( float size)
  {
    this.size = size;
  }

  public FontObject getFontObject()
  {
    return fontObject;
  }

  public void setFontObject( FontObject fontObject)
  {
    this.fontObject = fontObject;
  }

  @Override
  public String toString()
  {
    // Null fields appear as "null" in the output; this string is for logging only.
    return name + "@ size=" + size + " style=" + style +
           " font=" + fontName;
  }

}

// FontSpec
