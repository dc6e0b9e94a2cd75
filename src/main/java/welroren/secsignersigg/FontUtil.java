package welroren.secsignersigg;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.text.ParseException;
import java.util.HashSet;

/**
 * This class contains PDF-specific font utility functions such as
 * font width tables etc.
 *
 */
public class FontUtil extends FontMetricsTable
{
  // Cache for available font-family names in the Java runtime
  private static HashSet<String> fontFamilyNames = null;

  // Render context used for measuring line metrics
  private static FontRenderContext fontRenderContext =
                                     new FontRenderContext(null, true, true);


  /**
   * Get the height of a line that uses the given text.
   */
  public static float lineHeight(float fontSize, String text, boolean helvetica)
  {
    Font font;
    
    if (helvetica)
    {
      // Helvetica
      font = new Font("Helvetica", Font.PLAIN, (int)(fontSize + 0.5));
    }
    else
    {
      // Times Roman
      font = new Font("Times New Roman", Font.PLAIN, (int)(fontSize + 0.5));
    }

    // The shared render context is antialiased with fractional metrics, so heights are not snapped
    // to whole pixels.
    LineMetrics met = font.getLineMetrics(text, fontRenderContext);

    return met.getHeight();

  } // lineHeight

  /**
   * Create a new PDF font dictionary for the given PDF context
   */
  public static PdfDictionary createFontDictionary(String name, PdfWriterContext context) throws ParseException
  {
    // Fails with StringIndexOutOfBoundsException on an empty name; otherwise a name without a
    // leading slash gets one, so "F1" and "/F1" give the same entry.
    if (name.charAt(0) != '/') name = "/" + name;
    PdfDictionary fontDict = new PdfDictionary(context);
    fontDict.put("Type", new PdfName("/Font"));
    fontDict.put("Subtype", new PdfName("/Type1"));
    fontDict.put("Name", new PdfName(name));
    // The base font is always Helvetica; the name parameter only sets the resource name.
    fontDict.put("BaseFont", new PdfName("/Helvetica"));
    fontDict.put("Encoding", new PdfName("/WinAnsiEncoding"));
    fontDict.put("Flags", PdfConstants.DEFAULT_FONT_FLAGS);

    return fontDict;

  } // createFontDictionary

   /**
   * Get the width of a character that belongs to a given font.
   * If style is 0 then the font is regular, if style is 1,
   * 2 or 3 then the font is bold,italic,bold-italic respectively.
    */
  public static final float glyphWidth(String fontName, int style, int index)
  {
    float width = -1.0f;
    // Indexes above 256 never reach the width tables and get the default width; index 256 itself
    // does still index the tables.
    if(index > 256) width = 0.455f;
    else if (fontName.indexOf("Courier") > -1)
    {
      // Courier is monospaced, so every glyph gets the same width.
      width = 0.6f;
    }
    else if (fontName.indexOf("Helvetica") > -1 ||
             fontName.indexOf("Arial")  > -1)
    {
      if (style == 1)
      {
        width = helveticaBoldWidths[index];
      }
      else if (style == 2)
      {
        width = helveticaItalicWidths[index];
      }
      else if (style == 3)
      {
        width = helveticaBoldItalicWidths[index];
      }
      else
      {
        width = helveticaWidths[index];
      }
    }
    else if (fontName.indexOf("Times") > -1)
    {
      if (style == 1)
      {
        width = timesBoldWidths[index];
      }
      else if (style == 2)
      {
        width = timesItalicWidths[index];
      }
      else if (style == 3)
      {
        width = timesBoldItalicWidths[index];
      }
      else
      {
        width = timesWidths[index];
      }
    }
    // A zero table entry falls back to the same default width used for high indexes; an unmatched
    // font family still returns -1.
    if (width == 0.0) width = 0.455f;

    return width;
  } // //glyphWidth

	/**
     * Returns the family names of all fonts available in the local graphics
     * environment. Each name is also added in lower case, without spaces,
     * and without spaces in lower case.<p>
     */
  public static HashSet<String> availableFontFamilies()
  {
    // The result is cached after the first successful lookup; if no font names were returned it
    // stays null and the lookup is repeated on the next call.
    if (fontFamilyNames == null)
    {
      GraphicsEnvironment ge =
                      GraphicsEnvironment.getLocalGraphicsEnvironment();

      if (ge != null)
      {
        String[] fontNames = ge.getAvailableFontFamilyNames();

        if (fontNames != null)
        {
          fontFamilyNames = new HashSet<String>();
          for (String s : fontNames)
          {
            // Add the font name itself
            fontFamilyNames.add(s);

            // Add a lower-case version of this font name
            fontFamilyNames.add(s.toLowerCase());

            // Add another version with spaces taken out
            s = s.replace(" ", "");
            // s now lacks spaces, so this entry and the next are the space-free forms; "Times New
            // Roman" yields "TimesNewRoman" and "timesnewroman".
            fontFamilyNames.add(s);

            // Add a lower case version of this...
            fontFamilyNames.add(s.toLowerCase());
          } // for
        } // if fontNames != null
      } // if ge != null
    } // if fontFamilyNames == null

    return fontFamilyNames;

  } // availableFontFamilies

	/**
     * Create a new Font object based on the given font name. The font is
     * created based on the logical name, with some substitutions for common
     * font names.<p>
     */
  public static Font createFont(String fontName, int fontSize)
  {
    // Some common font names
    if      (fontName.equals("Helv")) fontName = "Helvetica";
    else if (fontName.equals("HeBo")) fontName = "Helvetica-BOLD";
    else if (fontName.equals("ZaDb")) fontName = "ZapfDingbats";

    // "#20", "#2C" and "#2D" are hex escapes in PDF names; they are undone before the family and
    // style are split out.
    if (fontName.indexOf("#20") > -1)
    {
      fontName = fontName.replaceAll("#20", " ");
    } // if

    if (fontName.indexOf("#2C") > -1)
    {
      fontName = fontName.replaceAll("#2C", ",");
    } // if

    if (fontName.indexOf("#2D") > -1)
    {
      fontName = fontName.replaceAll("#2D", "-");
    } // if

    // There are some fonts that are supported directly by Adobe but are
    // mapped to other names in Java
    if      (fontName.startsWith("TimesNewRoman"))
    {
      // The suffix keeps its separator: "TimesNewRoman,Bold" becomes "Times New Roman,Bold".
      fontName = "Times New Roman" + fontName.substring(13);
    }
    else if (fontName.startsWith("Times-"))
    {
      // substring(5) keeps the hyphen, so "Times-Bold" becomes "Times New Roman-Bold".
      fontName = "Times New Roman" + fontName.substring(5);
    }
    else if (fontName.startsWith("CourierNew"))
    {
      // CourierNew must be checked before Courier, since every CourierNew name also starts with
      // Courier.
      fontName = "Courier New" + fontName.substring(10);
    }
    else if (fontName.startsWith("Courier"))
    {
      fontName = "Courier New" + fontName.substring(7);
    }

    // Fonts are PostScript-like names such as Helvetica-Bold.
    // We need to convert these to the family name and style, so that we can
    // use the right font for the job
    String family  = fontName;

    int pos = fontName.indexOf(",");

    // A comma takes precedence over a hyphen as the style separator.
    if (pos == -1) pos = fontName.indexOf("-");

    // With no separator pos is -1 and the whole name is parsed for style, so "HelveticaBold" still
    // yields BOLD.
    int style   = fontStyleFlags(fontName, fontName.substring(pos + 1));

    if (pos != -1) family = fontName.substring(0, pos);

    // Check for ending in PS or PSMT (eg ArialPSMT or Arial-PSMT)
    if (family.endsWith("PSMT"))
    {
      // PSMT is checked first; checking MT first would leave a trailing "PS".
      family = family.substring(0, family.length() - 4);
    }
    else if (family.endsWith("MT") || family.endsWith("PS"))
    {
      // Check for ending in PS or MT
      family = family.substring(0, family.length() - 2);
    }

    // Check for Java font
    boolean javaFontFound = false;
    HashSet<String> javaFonts = availableFontFamilies();

    if (javaFonts != null)
    {
      String fullFontName  = fontName;
      String spacedFontName = fontName.replaceAll("-", " ");

      // An exact match of the full name wins, then the name with hyphens as spaces, then the bare
      // family; only the first two replace the family name.
      if (javaFonts.contains(fullFontName))
      {
        javaFontFound = true;
        family        = fullFontName;
      }
      else if (javaFonts.contains(spacedFontName))
      {
        javaFontFound = true;
        family        = spacedFontName;
      }
      else if (javaFonts.contains(family) ||
               javaFonts.contains(family.toLowerCase()))
      {
        javaFontFound = true;
      }
    }

    if (!javaFontFound)
    {
        // Any font not found in the runtime is drawn with Lucida Sans, keeping the parsed style.
        family = "Lucida Sans";
    } // if

    return new Font(family, style, fontSize);

  } // createFont

	/**
     * Return the java.awt.Font style flags for the given style part of a
     * font name. The full font name is also checked for some bold markers.<p>
     */
  private static int fontStyleFlags(String pdfFontName, String flagString)
  {
    flagString = flagString.toLowerCase();

    if (flagString.endsWith("psmt"))
    {
      flagString = flagString.substring(0, flagString.length() - 4);
    }
    else if (flagString.endsWith("mt"))
    {
      flagString = flagString.substring(0, flagString.length() - 2);
    }

    int    style  = Font.PLAIN;

    // This assignment has no effect, because style is already PLAIN here.
    if (flagString.indexOf("roman") != -1) style = Font.PLAIN;

    if (flagString.contains("heavy") || flagString.contains("bold"))
    {
      style |= Font.BOLD;
    } // if

    // flagString is lower case by now, so only the check on pdfFontName can match "CMBX".
    if (flagString.startsWith("CMBX") || pdfFontName.startsWith("CMBX"))
    {
      style |= Font.BOLD;
    }
    else if ((flagString.endsWith("bd") || flagString.endsWith("sb")) &&
                                        pdfFontName.indexOf("Adobe") > -1)
    {
      style |= Font.BOLD;
    }

    if (flagString.contains("italic") || flagString.contains("oblique"))
    {
      style |= Font.ITALIC;
    } // if

    return style;

  } // fontStyleFlags

} // class FontUtil
