package welroren.secsignersigg;

import welroren.secsignerext.Log;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents a PDF text widget field.
 *
 */
public class FormTextField extends FormField
{
    /**
   * Create a new instance from the given field dictionary.
   */
  public FormTextField(PdfDictionary dictionary) throws ParseException
  {
    super(dictionary);
  } // FormTextField

	/**
   * Set the value of the field and build its appearance stream.
   *
   * @param document Document associated with this field
   * @param data Text value of the field
   * @exception ParseException
   */
  public void setValue
    (PdfDocument document, String data)
    throws ParseException, FormFieldException
  {
    // Create the appearance stream
    // First of all, we get the size of the widget (Rect).
    PdfValue rect = dictionary.get(document, "Rect");
        
    // Rect gives the widget size; the appearance box, clip and text offset are all derived from
    // it.
    if (rect == null)
    {
      throw new FormFieldException
                    ("No Rect found while setting value of form textfield (" +
                     getFieldName() + ")");
    } // if

    if (!(rect instanceof PdfArray))
    {
      throw new FormFieldException
                 ("Rect is not an array while setting value of form textfield (" +
                  getFieldName() + ")");
    } // if

    PdfRectangle r = PdfRectangle.fromArray((PdfArray)rect);
 
    // Get the DA-String
    // And split the string into its parts as a String[]
    PdfValue da = dictionary.get(document, "DA");
        
    // If the field has no DA attribute, use the document's one.
    if (da == null) da = document.getAcroForm().get(document, "DA");
        
    if (da == null)
    {
      throw new FormFieldException
                           ("No DA found while setting value of form textfield (" +
                            getFieldName() + ")");
    } // if

    if (! (da instanceof PdfStringLike))
    {
      throw new FormFieldException
                           ("DA is not an string while setting value of form textfield (" +
                            getFieldName() + ")");
    } // if

    String RawDA = ((PdfStringLike)da).asText();

    // Split DA at spaces.
    String[] DAparts =
             Arrays.stream(RawDA.split(" ")).
                    filter(str -> !str.isEmpty()).
                    toArray(String[]::new);
    
    // Every DA at least consists of a font name and a font size.
    // Get the index of the font name and font size.
    int nIndex = 0;
    float Y_offset = 0.0f;
    String fontName = null;

    for (int nInnerCount = 0; nInnerCount < DAparts.length; nInnerCount++)
    {
      // A token starting with "/" is the font resource key and the next token is its size; a "/"
      // as the last token makes this index run past the array end.
      if (DAparts[nInnerCount].startsWith("/"))
      {
        // If several tokens start with "/", the last one decides the font and offset.
        nIndex = nInnerCount;
        fontName = DAparts[nInnerCount].substring(1);

        // Zero font size means autosize
        float fontSize = Float.valueOf(DAparts[nIndex + 1]);

        // Check if auto height
        if (fontSize == 0)
        {
          // Autoset fontSize
          // factor 0.7 is a matching factor that cuts a big fontSize to fit
          // within the rectangle height
          fontSize = Math.min(12, (r.height * 0.7f));
        } // if

        // factor 0.8 is a matching factor that corrects the selected y-location
        Y_offset = (r.height - fontSize) * 0.8f;

        // The resolved size is written back so the appearance stream never has a zero, auto-sized
        // font.
        DAparts[nIndex + 1] = String.valueOf(fontSize);
      } // if
    } // for nInnerCount

    if (fontName == null)
    {
      throw new FormFieldException
                           ("DA has no font key while setting value of form textfield (" +
                            getFieldName() + ")");
    } // if

    // Now let's encode our data into a font character encoded string.
    // Get the Font's DR first.
    PdfDictionary dr = findFontDict(document, fontName);

    // If we could not find the default font then we need to fall back on using
    // one of the available fonts. By replacing the font key in the DA we use
    // a fallback font.

    if (dr == null)
    {
      // If the DA font is missing from every DR, the first font key found in a DR is used, and the
      // DA token is rewritten to match.
      fontName       = findFallbackFontKey(document);

      if (fontName == null)
      {
        throw new FormFieldException
                           ("Cannot find a fallback font key while " +
                            "setting value of form textfield (\"" + getFieldName() + "\")");
      } // if

      DAparts[nIndex] = "/" + fontName;

      dr = findFontDict(document, fontName);
    } // if

    // findFontDict only returns a DR whose Font entry is a dictionary holding fontKey, so these
    // casts hold when it is not null.
    PdfDictionary fonts =(PdfDictionary) dr.get(document, "Font");

    PdfDictionary fontDict = (PdfDictionary) fonts.get(document, fontName);

    // Now encode the string for output
    TextEncoder te = new TextEncoder(document.getContext(), fontDict);

    // The value is encoded for that font so the Tj operand matches its encoding.
    String encodedData = te.encode(data);

    // Build the appearance stream
    StringBuilder ap = new StringBuilder();

    // Begin marked content with tag "/Tx" (text field) BMC
    ap.append("/Tx BMC\n");
        
    // Save the graphics state
    ap.append("q\n");
        
    // Following are the corner points of the rect we are drawing
    ap.append("0 0 ").append(r.width).
       append(" ").append(r.height).append(" re\n");
        
    // Set the rect now
    ap.append("W\n");
        
    // A nop
    ap.append("n\n");
        
    // Start the text object
    ap.append("BT\n");

    // Y offset, based on fontSize (simple 80% of difference).
    ap.append("1 0 0 1 0 ").append(Y_offset).append(" Tm").append("\n");

    // Here comes the font name, and the size
    ap.append(String.join(" ", DAparts)).append("\n");
        
    // Now we put the string
    ap.append(encodedData).append(" Tj\n"); 

    // End the text object
    ap.append("ET\n");

    // Restore graphics state
    ap.append("Q\n");

    // End marked content EMC
    ap.append("EMC\n");

    // Dump the appearance stream into the document and build an indirect
    // reference to it.
    PdfDictionary apStream = new PdfDictionary(document.getContext());
    // The form XObject holds the drawing; the /AP dictionary only refers to it as the normal (/N)
    // appearance.
    PdfDictionary form     = new PdfDictionary(document.getContext());

    
    // Attach the stream to the appearance stream
    apStream.put("N", new PdfIndirectRef(document.addObject(form)));

    // The bounding box of the form
    form.put("BBox", new PdfArray
                 (new PdfRectangle(0, 0, r.width, r.height).toArray()));

    // The matrix of the form
    form.put("Matrix", new PdfArray(new int[] {1, 0, 0, 1, 0, 0}));

    // The resources are a copy of the DR dictionary that holds the font.
    form.put("Resources", dr.copy());
        
    // Add the subtype (of course we are a form)
    form.put("Subtype", new PdfName("/Form"));
        
    // Add the type (of course, being the type of XObject)
    form.put("Type", new PdfName("/XObject"));
        
    // Set the stream data
    form.setStreamData(ap.toString().getBytes(), true);
        
    // Assign the appearance stream
    dictionary.put("AP", apStream);
        
    // Replace /V string with the new string
    PdfTextString po = new PdfTextString(data);
        
    // V holds the unencoded text; only the appearance stream uses the font-encoded form.
    dictionary.put("V", po);
        
    // The changed field dictionary is re-added to the document so the new AP and V are written.
    document.addObject(dictionary);

  } // setValue

   /**
   * A private helper method to find a DR dictionary containing the given
   * font key. The field's DR is searched first, then the document's DR.
   * If no acceptable DR is found then null is returned.
   */
  private final PdfDictionary findFontDict(PdfDocument document, String fontKey)
    throws ParseException, FormFieldException
  {
    // Look first in the field's DR.
    PdfValue DR = dictionary.getDirect("DR");

    // If we do not possess a DR dictionary then we have to inherit it
    // from the document.
    if (DR == null) DR = document.getAcroForm().get(document, "DR");

    if (DR == null)
    {
      throw new FormFieldException
                    ("No DR found while setting value of form textfield (" +
                     getFieldName() + ")");
    } // if

    if (! (DR instanceof PdfDictionary))
    {
      throw new FormFieldException
                    ("DR is not a dictionary while setting value of form textfield (" +
                     getFieldName() + ")");
    } // if

    // if the DR we have contains the fontKey try it.
    if (hasFontKey(document, (PdfDictionary)DR, fontKey) == false)
    {
      // The DR we have does not contain the font.
      // Try the document's DR.
      DR = document.getAcroForm().get(document, "DR");
    } // if

    if (! (DR instanceof PdfDictionary))
    {
      throw new FormFieldException
                    ("DR is not a dictionary while setting value of form textfield (" +
                     getFieldName() + ")");
    } // if

    // if the DR we have contains the fontKey try it.
    if (hasFontKey(document, (PdfDictionary)DR, fontKey) == true)
    {
      return (PdfDictionary)DR;
    }
    else
    {
      Log.warn("Cannot find a DR with font key \"" +
                             fontKey + "\" while setting value of form textfield (" +
                             getFieldName() + ")");
      // Null signals the caller to pick a fallback font key instead of failing.
      return null;
    } // if

   } // findFontDict

  /**
   * Find any font key that is valid. We stay within this document only.
   */
  private final String findFallbackFontKey(PdfDocument document)
    throws ParseException, FormFieldException
  {
    // Get the field's DR
    PdfValue DR = dictionary.getDirect("DR");

    // If we do not possess a DR dictionary then we have to inherit it
    // from the document.
    if (DR == null) DR = document.getAcroForm().get(document, "DR");

    if (DR == null)
    {
      throw new FormFieldException
                    ("No DR found while s value of form textfield (" +
                     getFieldName() + ")");
    } // if

    if (! (DR instanceof PdfDictionary))
    {
      throw new FormFieldException
                    ("DR is not a dictionary while setting value of form textfield (" +
                     getFieldName() + ")");
    } // if

    // We must now search the font dict under the DR
    List<String> fontDictKeys = listFontKeys(document, (PdfDictionary)DR);

    // If we have none try looking in the document's DR
    if (fontDictKeys.size() == 0)
    {
      DR = document.getAcroForm().get(document, "DR");

      if (! (DR instanceof PdfDictionary))
      {
        throw new FormFieldException
                    ("DR is not a dictionary while searching for a fallback " +
                     "font-key and setting the value of form textfield (" +
                     getFieldName() + ")");
      } // if

      fontDictKeys = listFontKeys(document, (PdfDictionary)DR);

      if (fontDictKeys.size() == 0)
      {
        throw new FormFieldException
                    ("Cannot find a DR with a font key while searching for a fallback " +
                     "font-key and setting the value of form textfield (" +
                     getFieldName() + ")");
      } // if
    } // if

    // The first key in the list is taken; which one that is depends on the order keys() returns.
    return fontDictKeys.get(0);

  } // findFallbackFontKey

  private final  List<String> listFontKeys(PdfDocument document, PdfDictionary DR)
    throws ParseException
  {
    if (!DR.containsKey("Font"))
    {
      return new ArrayList<String>();
    } // if

    PdfValue fonts = DR.get(document, "Font");

    if (fonts instanceof PdfDictionary)
    {
      // A Font entry that is not a dictionary yields no keys, as if it were missing.
      return ((PdfDictionary)fonts).keys();
    } // if

    return new ArrayList<String>(); // don't return null

  } // listFontKeys

  private final boolean hasFontKey
    (PdfDocument document, PdfDictionary dr, String fontKey)
    throws ParseException
  {
    return listFontKeys(document,dr).stream().anyMatch(key -> key.equals(fontKey));
  } // hasFontKey

} // FormTextField
