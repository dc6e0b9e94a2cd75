package welroren.secsignerext;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Properties that keep their keys in insertion order and provide
 * additional methods for querying int and color values.
 */
public class OrderedProperties extends Properties
{
  private static final long serialVersionUID = -4875053833533239601L;
  /**
   * Keys in first-put order; keys() returns this, so every insertion must go through put and every
   * removal through remove.
   */
  private Vector<String> keyOrder = new Vector<String>();
  private byte[] rawContent = null;
  private String absolutePath;
  private String fileName;
  private Properties overrideProperties;

  /**
   * Creates an empty properties object.
   */
  public OrderedProperties()
  {
    super();
  }

  /**
   * Creates a properties object containing the given properties.
   * @param defaults an instance of java.util.Properties. Is not allowed to
   * be null.
   */
  public OrderedProperties( Properties defaults )
  {
    super();
    if (null == defaults)
      throw new NullPointerException( "Properties parameter is null." );
    // Copies the values instead of using them as Properties defaults, so they go through put and
    // show up in keys().
    Iterator it = defaults.stringPropertyNames().iterator();
    while (it.hasNext())
    {
      String key = (String) it.next();
      put( key, defaults.getProperty( key ) );
    }
  }

  /**
   * Load properties from a file.
   * @param filepath the file path
   * @throws IOException if the file could not be read.
   */
  public OrderedProperties( String filepath ) throws IOException
  {
    super();
    File f = new File( filepath );
    FileInputStream fis = new FileInputStream( f );
    // File content is read in one call; length is cast to int. The raw bytes are kept for
    // getRawContent.
    byte[] content = new byte[(int) f.length()];
    fis.read( content );
    fis.close();
    fileName = f.getName();
    absolutePath = f.getAbsolutePath();
    rawContent = content;
    ByteArrayInputStream bais = new ByteArrayInputStream( rawContent );
    BufferedReader br = new BufferedReader( new InputStreamReader( bais, StandardCharsets.UTF_8 ) );
    // Properties.load with a Reader reads the file as UTF-8, not ISO-8859-1 as the stream form
    // does.
    super.load( br );
    bais.close();
  }

  /**
   * Load properties from a stream. If a key <i>clientproperties</i> is found,
   * the property value is treated as a comma
   * or semicolon separated list of file names.
   * Then properties in these files are loaded, too.
   * @param rootprop the stream to load.
   * @throws IOException if a file could not be read or a key is set
   * with different values.
   */
  public OrderedProperties( InputStream rootprop ) throws IOException
  {
    super();
    // Inherited load calls put for each entry, so the key order is kept.
    load( rootprop );
    // This is the overridden getProperty, so the list arrives trimmed.
    String filepaths = getProperty( "clientproperties" );
    if (null != filepaths)
    {
      Log.info( "Client properties are given: " + filepaths );
      // Both ';' and ',' separate names, e.g. "a.properties; b.properties" gives two files once
      // each is trimmed.
      String[] filenames = StringUtil.split( filepaths, new char[] { ';', ',' } );
      // A null result from split means no files are loaded.
      int limit = null == filenames ? 0 : filenames.length;
      for (int i = 0; i < limit; i++)
      {
        String filepath = StringUtil.trim( filenames[i] );
        Log.info( "Loading client properties from " + filepath );
        // Each listed file is loaded with the file-path constructor, so a clientproperties key
        // inside it is not followed further.
        OrderedProperties more = new OrderedProperties( filepath );
        if (null != more)
        {
          // Each file's keys come in that file's order and are appended after the keys already
          // held.
          Enumeration keys = more.keys();
          while (keys.hasMoreElements())
          {
            Object key = keys.nextElement();
            Object value = more.get( key );
            // A key in several files must have the same value, ignoring case, else loading fails.
            // The first value stays.
            if (this.containsKey( key ))
            {
              // this also holds the stream's own keys, so a listed file cannot change them either;
              // the raw stored values are compared, not the trimmed getProperty results.
              String oldmorevalue = (String) this.get( key );
              if (oldmorevalue.equalsIgnoreCase( (String) value ))
              {
                Log.info( "Key " + key + " is set as " + value + " in several configuration files." );
              }
              else
              {
                // Throwing ends loading, so files listed after this one are not read.
                throw new IOException( "Key " + key + " is set in several configuration files with different values (" + oldmorevalue + " and " + value + ")." );
              }
            }
            else
            {
              this.put( key, value );
            }
          }
        }
      }
    }
  }

  /**
   * Gets an integer value, but does not throw an exception if
   * the given value is not an int number. It uses a default
   * value as fallback in this case.
   * @param key the key of the property
   * @param defValue the default value
   * @return the integer value
   */
  public int getIntProperty( String key, int defValue )
  {
    int ret = defValue;
    String value = getProperty( key );
    if (null != value)
    {
      try
      {
        // getProperty has trimmed the value already; forms like "0x10" or "1.5" fall back to
        // defValue with a warning.
        ret = Integer.parseInt( value );
      }
      catch (Exception x)
      {
        Log.warn( "Invalid int value \"" + value + "\" at property \"" + key + "\"." );
      }
    }
    return ret;
  }

  /**
   * Gets a color value.
   * @param key the key of the property
   * @return a Color object, or null if not valid.
   */
  public Color getColorProperty( String key )
  {
    return getColorPropertyOrDefault( key, null );
  }

  /**
   * Gets a color value. If no matching property is found, return
   * a default value.
   * @param key the key of the property
   * @param defval a default value
   * @return a Color object, null if defval was null and no
   * valid property is found.
   */
  public Color getColorPropertyOrDefault( String key, Color defval )
  {
    Color ret = defval;
    String value = getProperty( key );
    if (null != value)
    {
      // Empty parts are skipped and parts after the third ignored, e.g. "1,,2,3,4" gives Color(1,
      // 2, 3).
      StringTokenizer st = new StringTokenizer( value, "," );
      try
      {
        int r = Integer.parseInt( StringUtil.trim( st.nextToken() ) );
        int g = Integer.parseInt( StringUtil.trim( st.nextToken() ) );
        int b = Integer.parseInt( StringUtil.trim( st.nextToken() ) );
        // Needs "r,g,b" with each part 0..255; fewer parts, non-numbers or values out of range
        // leave the default.
        ret = new Color( r, g, b );
      }
      catch (Exception x)
      {
        // do not overwrite defval
      }
    }
    return ret;
  }

  /**
   * Gets a property. The property value is trimmed before being
   * returned. Use the given property override map with the highest
   * priority, then the loaded properties.
   * @param key the key to look for
   * @return the requested property, null if not found.
   */
  @Override
  public String getProperty( String key )
  {
    // Override values win over loaded ones, but no setter for overrideProperties appears here, so
    // it stays null as things stand.
    String ret = (null == overrideProperties ? null : overrideProperties.getProperty( key ));
    if (null != ret)
    {
      Log.debug( "Property '" + key + "' overwritten by given property parameter." );
    }
    else
      ret = super.getProperty( key );
    // Values are always trimmed, so a value of only spaces comes back as "", not null.
    return (null == ret ? null : ret.trim());
  }

  /**
   * Gets a property. The property value is trimmed before being
   * returned.
   * @param key the key to look for
   * @param defaultValue a default value
   * @return the requested property, defaultValue if not found.
   */
  @Override
  public String getProperty( String key, String defaultValue )
  {
    // The default is returned untrimmed, while found values are trimmed.
    return getFirstProperty( new String[] { key }, defaultValue );
  }

  /**
   * Gets the first property found. The property value is trimmed before being
   * returned.
   * @param keys an array of keys to look for
   * @param defaultValue a default value, returned if no key was found
   * @return the requested property, defaultValue if not found.
   */
  public String getFirstProperty( String[] keys, String defaultValue )
  {
    // Keys are tried in array order; a value of only spaces returns "" and ends the search.
    for (int i = 0; i < keys.length; i++)
    {
      String ret = getProperty( keys[i] );
      if (ret != null)
        return ret;
    }
    return defaultValue;
  }

  /**
   * Overwrites the put method to ensure that the keys can be returned
   * in their original order.
   * @param key the key
   * @param value the value
   * @return the result value of put
   */
  @Override
  public synchronized Object put( Object key, Object value )
  {
    // A key that is already present keeps its first position in the order when put again.
    if (!keyOrder.contains( key ))
      keyOrder.addElement( String.valueOf( key ) );
    return super.put( key, value );
  }

  /**
   * Overwrites the keys() method to return the keys in their original
   * order.
   * @return the keys in insertion order
   */
  @Override
  public synchronized Enumeration keys()
  {
    // Only keys() is ordered; keySet, entrySet and propertyNames still come from the underlying
    // hash table.
    return keyOrder.elements();
  }

  /**
   * Removes an entry. Also removes it from the key order vector.
   * @param key the key value to remove
   * @return the removed object
   */
  @Override
  public synchronized Object remove( Object key )
  {
    // Vector.remove(Object) drops the first equal entry, keeping the order in step with the table.
    keyOrder.remove( key );
    return super.remove( key );
  }

  /**
   * Gets the raw configuration file content.
   * @return a byte array or null if properties were not taken
   * from a file.
   */
  public byte[] getRawContent()
  {
    // Set only by the file-path constructor; the stream constructor leaves it null even after
    // loading client files.
    return rawContent;
  }

}
