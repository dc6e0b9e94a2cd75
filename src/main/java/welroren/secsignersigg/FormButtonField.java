package welroren.secsignersigg;

import java.text.ParseException;

/**
 * This class represents a PDF button widget field (checkbox etc.).
 * Currently, it is not fully implemented.
 *
 */
public class FormButtonField extends FormField
{
  /**
   * Create a new instance from the given field dictionary.
   */
  public FormButtonField(PdfDictionary dictionary) throws ParseException
  {
    // The field dictionary is handed straight to FormField; no button-specific state is read or
    // kept here.
    super(dictionary);
  } // FormButtonField

} // FormButtonField
