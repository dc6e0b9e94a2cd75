package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashSet;

/**
 * This class contains just a HashSet of names of all standard filter types.
 *
 */
public class FilterNames extends FilterBase
{
  // Names of standard filters
  private static final HashSet<String> filterNames =
        new HashSet<String>(Arrays.asList("ASCII85Decode",
                                          "ASCIIHexDecode",
                                          "FlateDecode",
                                          "LZWDecode",
                                          "RunLengthDecode",
                                          "CCITTFaxDecode",
                                          "A85",
                                          "AHx",
                                          "Fl",
                                          "LZW",
                                          "RL",
                                          "CCF"));

  /**
   * Is the name one of the standard filters?
   */
  static boolean isStandard(String name)
  {
    return filterNames.contains(name);
  }
} // FilterNames
