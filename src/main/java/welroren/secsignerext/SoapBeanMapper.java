/*
 * Converts Java objects to and from SoapElement trees by reflection. encodeObjectWithCase
 * dispatches on the class name: java.lang, java.math and primitive values become text, dates
 * become datetime text, byte arrays become Base64, other arrays become one child per element,
 * enums become their name, and any other class becomes one child per matching public getter, built
 * by recursive encodeObject calls. decodeObject mirrors these branches, filling beans through
 * their public set methods and the child elements whose names follow "set". getDefAttributes and
 * matchesAttribute decide which getters are encoded; parseXmlDateTime reads back the datetime text
 * that encoding writes.
 */
package welroren.secsignerext;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides methods to encode/decode Signer requests
 * and derived classes into SOAP format elements.
 */
public class SoapBeanMapper
{

  /**
   * Consulted only when getDefAttributes returned null, that is for classes outside the
   * welroren.bo.BO hierarchy or when reading defAttributes failed; names are compared exactly and
   * case-sensitively, unlike the case-insensitive attribute matching.
   */
  private static final String[] excludedMethodNames = { "getClass", "getChildCount", "getParent", "getAllowsChildren", "isLeaf", "isSelectable", "getTreeObjectName", "getPrimaryKeyValues", "getParentId", "getChildNr", "getIdName", "getAssocBoTree", "getAssocBoTrees", "getSortOrder", "getMaxBoNr", "getMaxLobDataSize", "getOrPatterns", "getChildren", "getOffsetBoNr", "getBoLinksInclude", "getQbePattern", "getUpdateNullAttributes", "getReqPINAuthentication", "getAccessAssociationBo", "getChildAt", "getContact", "getSessionLockPin", "getRelationBoList", "getMergableDocumentCount", "isMergeable", "isObjectEqual", "getDocumentHashForAlg", "getDocumentStream", "getDataToBeSigned", "getSignedData", "getDataToBeSignedStream", "getDeepCopy", "getDataUrl", "getCipheredData", "getDataToSignCiphered", "getIncludeDocument" };

  /**
   * Checks if a class is a (direct or indirect) subclass of BO.
   * @param clazz the class to check.
   * @return true, iff the given class is a (direct or
   * indirect) subclass of BO.
   */
  private static boolean isBoSubclass( Class clazz )
  {
    // Walks up the superclass chain; a class whose chain reaches Object without meeting
    // welroren.bo.BO yields false. Only superclasses count, so BO itself yields false.
    while (true)
    {
      // getSuperclass returns null for Object, interfaces and primitive types, which is what ends
      // the loop for any class outside the BO hierarchy.
      Class c = clazz.getSuperclass();
      if (null == c)
        return false;
      if (c.getName().equals( "welroren.bo.BO" ))
        return true;
      clazz = c;
    }
  }

  /**
   * Gets defAttributes for a SoapDefinable class.
   * @param clazz the class
   * @return a String array, or null if the class is no BO subclass
   */
  public static String[] getDefAttributes( Class clazz )
  {
    // Stays null for classes that are not BO subclasses, and a null result makes matchesAttribute
    // fall back to excludedMethodNames.
    String[] ret = null;
    String classname = clazz.getName();
    if (isBoSubclass( clazz ))
    {
      try
      {
        // A null parameter-type array asks for the public no-arguments constructor; a class
        // without one ends in the catch block, so the result stays null.
        Constructor constr = clazz.getConstructor( (Class[]) null );
        if (null == constr)
        {
          Log.error( "SOAP class has defAttributes, but no no-arguments contructor. " + classname );
        }
        else
        {
          // The BO subclass must implement SoapDefinable; otherwise the cast throws, the catch
          // logs it and the method returns null.
          SoapDefinable def = (SoapDefinable) constr.newInstance( (Object[]) null );
          ret = def.getDefAttributes();
          // Arrays.asList returns a fixed-size list, so it is copied into a LinkedList before "id"
          // and the extra attributes are appended.
          List list = new LinkedList( Arrays.asList( ret ) );
          // "id" is always added, so the id getter is encoded even when defAttributes does not
          // list it; a duplicate entry does no harm because matching only tests membership.
          list.add( "id" );
          if (def instanceof ExtraAttributeProvider)
          {
            ExtraAttributeProvider eap = (ExtraAttributeProvider) def;
            list.addAll( Arrays.asList( eap.getExtraAttributes() ) );
          }
          ret = (String[]) list.toArray( new String[0] );
        }
      }
      catch (Exception e)
      {
        // ret keeps the value it had when the exception occurred: null if construction or the cast
        // failed, or the bare defAttributes array without "id" if a later step failed.
        Log.error( "Could not get defAttributes of " + classname );
        Log.exception( e );
      }
    }
    return ret;
  }

  /**
   * Encodes an object of a SoapDefinable class into a SoapElement.
   * @param objClass the class of the object to encode
   * @param object the object to encode
   * @param xmlName the name for the top-level XML element
   * @return a SoapElement containing the elements in defAttributes
   * @throws StatusException if the object could not be encoded.
   */
  public static SoapElement encodeObject( Class objClass, Object object, String xmlName ) throws StatusException
  {
    // Always asks for upper-case child names; because every nested call goes through this method,
    // bUseUpperCase=false affects only the direct children of the top element.
    return encodeObjectWithCase( objClass, object, xmlName, true );
  }

  /**
   * Encodes an object of a SoapDefinable class into a SoapElement.
   * @param objClass the class of the object to encode
   * @param object the object to encode
   * @param xmlName the name for the top-level XML element
   * @param bUseUpperCase if true, XML elements begin with upper-case
   * @return a SoapElement containing the elements in defAttributes
   * @throws StatusException if the object could not be encoded.
   */
  public static SoapElement encodeObjectWithCase( Class objClass, Object object, String xmlName, boolean bUseUpperCase ) throws StatusException
  {
    // Dispatch works on Class.getName(): primitive types are named like "int", arrays start with
    // "[" as in "[I" or "[Ljava.lang.String;".
    String classname = objClass.getName();
    // Created before the null check, so a null object yields an empty element that still carries
    // xmlName.
    SoapElement ele = new SoapElement( null, xmlName );
    if (null != object)
    {
      // Covers String, the wrapper classes, BigDecimal/BigInteger and primitive types; their value
      // is written as the text of toString().
      if (classname.startsWith( "java.lang." ) || classname.startsWith( "java.math." ) || classname.equals( "int" ) || classname.equals( "boolean" ) || classname.equals( "byte" ) || classname.equals( "char" ) || classname.equals( "double" ) || classname.equals( "float" ) || classname.equals( "long" ) || classname.equals( "short" ))
      {
        ele.addValue( new SoapValue( object.toString(), true ) );
      }
      else if (classname.equals( "java.util.Date" ))
      {
        // The third character of java.version is taken as the version, e.g. "1.8.0_292" gives 8
        // and "1.3.1" gives 3; forms such as "17.0.2" ("." fails to parse) or "21" (substring out
        // of range) throw inside the try and leave the default 4.
        String strVersion = System.getProperty( "java.version" );
        int nVersion = 4;
        if (null != strVersion)
          try
          {
            nVersion = Integer.parseInt( strVersion.substring( 2, 3 ) );
          }
          catch (Exception x)
          {
          }
        SimpleDateFormat sdf = null;
        // SimpleDateFormat formats in the JVM default time zone; the Z letters produce an RFC 822
        // offset such as "+0200", e.g. "2020-05-04T10:15:30+0200".
        if (nVersion > 3)
          sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZZZZZ" );
        else
          sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss" );
        String datetime = sdf.format( object );
        // Without an offset pattern, a constant "+02:00" is appended whatever the actual zone is.
        if (nVersion < 4)
        {
          datetime += "+02:00";
        }
        else
        {
          // Inserts a colon before the last two characters so "+0200" becomes "+02:00", which
          // parseXmlDateTime strips again when decoding.
          datetime = datetime.substring( 0, datetime.length() - 2 ) + ":" + datetime.substring( datetime.length() - 2 );
        }
        ele.addValue( new SoapValue( datetime, true ) );
      }
      else if (classname.startsWith( "[" ))
      {
        // A byte array becomes a single Base64 text value instead of one child per byte;
        // ISO-8859-1 maps each encoded byte to exactly one character.
        if (classname.equals( "[B" ))
        {
          byte[] content;
          String txt;
          content = (byte[]) object;
          try
          {
            txt = new String( ByteCodec.encodeBase64( content, false, false ), "ISO-8859-1" );
          }
          catch (UnsupportedEncodingException x)
          {
            throw new StatusException( "Encoding ISO-1 is unknown" );
          }
          ele.addValue( new SoapValue( txt, true ) );
        }
        else
        {
          // Primitive arrays are boxed into wrapper arrays so the single loop below can encode
          // them, and the wrapper element class sends each element into the java.lang branch.
          Class arrayElementClass;
          Object[] genericArray;
          if (classname.equals( "[I" ))
          {
            arrayElementClass = Integer.class;
            int[] content = (int[]) object;
            Integer[] ints = new Integer[content.length];
            for (int i = 0; i < content.length; i++)
              ints[i] = content[i];
            genericArray = ints;
          }
          else if (classname.equals( "[Z" ))
          {
            arrayElementClass = Boolean.class;
            boolean[] content = (boolean[]) object;
            Boolean[] bools = new Boolean[content.length];
            for (int i = 0; i < content.length; i++)
              bools[i] = content[i];
            genericArray = bools;
          }
          else if (classname.equals( "[S" ))
          {
            arrayElementClass = Short.class;
            short[] content = (short[]) object;
            Short[] shorts = new Short[content.length];
            for (int i = 0; i < content.length; i++)
              shorts[i] = content[i];
            genericArray = shorts;
          }
          else if (classname.equals( "[J" ))
          {
            arrayElementClass = Long.class;
            long[] content = (long[]) object;
            Long[] longs = new Long[content.length];
            for (int i = 0; i < content.length; i++)
              longs[i] = content[i];
            genericArray = longs;
          }
          else if (classname.equals( "[F" ))
          {
            arrayElementClass = Float.class;
            float[] content = (float[]) object;
            Float[] floats = new Float[content.length];
            for (int i = 0; i < content.length; i++)
              floats[i] = content[i];
            genericArray = floats;
          }
          else if (classname.equals( "[D" ))
          {
            arrayElementClass = Double.class;
            double[] content = (double[]) object;
            Double[] doubles = new Double[content.length];
            for (int i = 0; i < content.length; i++)
              doubles[i] = content[i];
            genericArray = doubles;
          }
          else if (classname.equals( "[C" ))
          {
            arrayElementClass = Character.class;
            char[] content = (char[]) object;
            Character[] chars = new Character[content.length];
            for (int i = 0; i < content.length; i++)
              chars[i] = content[i];
            genericArray = chars;
          }
          else
          {
            // "[Ljava.lang.String;" loses the leading "[L" and the trailing ";" to give
            // "java.lang.String"; a nested array such as "[[I" keeps descriptor form "[I", which
            // Class.forName also accepts.
            String elementClassName = null;
            if (classname.startsWith( "[[" ))
              elementClassName = classname.substring( 1 );
            else
              elementClassName = classname.substring( 2, classname.length() - 1 );
            try
            {
              arrayElementClass = Class.forName( elementClassName );
            }
            catch (Exception e)
            {
              throw new StatusException( "Array class " + elementClassName + " not found for SOAP: " + e );
            }
            genericArray = (Object[]) object;
          }
          // Each element becomes a child named xmlName + "Elem", e.g. "ItemsElem"; a null element
          // still yields an empty child, keeping positions intact.
          for (int i = 0; i < genericArray.length; i++)
          {
            // The declared element class is passed, so getters that exist only on an element's
            // subclass are not encoded.
            ele.addChild( SoapBeanMapper.encodeObject( arrayElementClass, genericArray[i], xmlName + "Elem" ) );
          }
        }
      }
      else if (classname.equals( "java.util.Vector" ))
      {
        // Vectors and Hashtables are refused because the element type cannot be recovered when
        // decoding; arrays carry it in their class.
        throw new StatusException( "Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead." );
      }
      else if (classname.equals( "java.util.Hashtable" ))
      {
        throw new StatusException( "Hashtable not supported in SOAP request, because the type of the elements is unknown. Use an array instead." );
      }
      else if (objClass.isEnum())
      {
        // name() is written so that Enum.valueOf in decodeObject can read it back.
        ele.addValue( new SoapValue( ((Enum) object).name() ) );
      }
      else
      {
        // Null for classes outside the BO hierarchy, which switches matchesAttribute to the
        // exclusion list.
        String[] attrs = getDefAttributes( objClass );
        // getMethods returns public methods, inherited ones included, in no specified order, so
        // child order follows reflection rather than defAttributes.
        Method[] methods = objClass.getMethods();
        for (int i = 0; i < methods.length; i++)
        {
          Method method = methods[i];
          String methodName = method.getName();
          // Length of the get/is prefix, used below to cut the attribute name out of the method
          // name.
          int prefix = 0;
          if (methodName.startsWith( "get" ))
            prefix = 3;
          else if (methodName.startsWith( "is" ))
            prefix = 2;
          // Requiring zero parameters keeps indexed accessors such as getChildAt(int) out;
          // matching ignores case, so getId matches the attribute "id".
          if (prefix > 0 && matchesAttribute( methodName, attrs ) && 0 == method.getParameterCount())
          {
            Object ret = null;
            try
            {
              // Any failure, including an exception thrown by the getter itself, aborts the whole
              // encoding with a StatusException.
              ret = method.invoke( object, (Object[]) null );
            }
            catch (Exception x)
            {
              Log.exception( x );
              throw new StatusException( "Could not encode value of " + objClass + "." + methodName + " for SOAP: " + x );
            }
            // A null return value adds no child at all, unlike null array elements, which produce
            // empty children.
            if (null != ret)
              try
              {
                // E.g. getStatusCode gives "StatusCode"; with bUseUpperCase false the first letter
                // is lowered to give "statusCode", and isValid gives "Valid" or "valid".
                String attrName = methodName.substring( prefix );
                if (bUseUpperCase)
                {
                  if (Character.getType( attrName.charAt( 0 ) ) != Character.UPPERCASE_LETTER)
                    attrName = attrName.substring( 0, 1 ).toUpperCase() + attrName.substring( 1 );
                }
                else
                {
                  if (Character.getType( attrName.charAt( 0 ) ) != Character.LOWERCASE_LETTER)
                    attrName = attrName.substring( 0, 1 ).toLowerCase() + attrName.substring( 1 );
                }
                // Recurses with the declared return type, not the runtime class of the returned
                // value.
                ele.addChild( SoapBeanMapper.encodeObject( method.getReturnType(), ret, attrName ) );
              }
              catch (StatusException x)
              {
                Log.exception( x );
                // Each level adds its own class and method, so a nested failure reads like "Could
                // not encode value of class A.getB for SOAP: Could not encode value of class
                // B.getC ...".
                throw new StatusException( "Could not encode value of " + objClass + "." + methodName + " for SOAP: " + x.getMessage() );
              }
          }
        }
      }
    }
    return ele;
  }

  /**
   * Checks if a method name matches an attribute.
   * @param methodName the method name
   * @param attrs an array of attribute names to check. If null,
   * the method returns true if the method name is NOT in the
   * array excludedMethodNames.
   * @return as described above.
   */
  public static boolean matchesAttribute( String methodName, String[] attrs )
  {
    // Uses the usual bean prefixes get and is.
    return matchesAttributeWithPrefixes( methodName, attrs, "get", "is" );
  }

  /**
   * Checks if a method name matches an attribute, when prefixes
   * are used to identify get* or is* access methods.
   * @param methodName the method name
   * @param attrs an array of attribute names to check. If null,
   * the method returns true if the method name is NOT in the
   * array excludedMethodNames.
   * @param prefix1 normally 'get', may also be null
   * @param prefix2 normally 'is', may also be null
   * @return as described above.
   */
  public static boolean matchesAttributeWithPrefixes( String methodName, String[] attrs, String prefix1, String prefix2 )
  {
    // With attrs given, a method matches when it equals prefix + attribute ignoring case, e.g.
    // "getStatusCode" matches "statuscode"; an empty array matches no method, and a null prefix is
    // skipped.
    if (null != attrs)
    {
      for (int i = 0; i < attrs.length; i++)
      {
        if (prefix1 != null && methodName.equalsIgnoreCase( prefix1 + attrs[i] ))
          return true;
        if (prefix2 != null && methodName.equalsIgnoreCase( prefix2 + attrs[i] ))
          return true;
      }
      return false;
    }
    // Without attrs the prefixes play no part: any name not in the list passes, so callers must
    // filter get/is methods themselves, as encodeObjectWithCase does.
    String[] excluded = excludedMethodNames;
    int limit = (null == excluded ? 0 : excluded.length);
    for (int i = 0; i < limit; i++)
    {
      if (methodName.equals( excluded[i] ))
        return false;
    }
    return true;
  }

  /**
   * Create an instance of the given signer class using the
   * attributes in xmltree.
   * @param objClass the class to create.
   * @param xmltree a SoapElement containing the attributes
   * (sub elements) to be set.
   * @return a Serializable new instance of objClass.
   * @throws StatusException if something failed.
   */
  public static Serializable decodeObject( Class objClass, SoapElement xmltree ) throws StatusException
  {
    // Stays null for a wrapper type whose element has no text, which is returned as is.
    Serializable ret = null;
    String classname = objClass.getName();
    // Wrapper and java.math types are built with their String constructor, e.g. new Integer("42"),
    // a Character from the first char of the text. An element with no text decodes to null rather
    // than to a default value.
    if (classname.startsWith( "java.lang." ) || classname.startsWith( "java.math." ))
    {
      Constructor constr = null;
      try
      {
        Class[] paramTypes = new Class[1];
        paramTypes[0] = String.class;
        String val = xmltree.getText();
        // Returning here skips the null-instance check below, so missing text decodes to null
        // without an error.
        if (null == val)
          return null;
        else if (objClass == Character.class)
          ret = Character.valueOf( val.charAt( 0 ) );
        else
        {
          // Needs a public (String) constructor; text that constructor rejects, such as "abc" for
          // Integer, ends in the StatusException below, and an empty text for Character fails the
          // same way at charAt.
          constr = objClass.getConstructor( paramTypes );
          Object[] paramValue = new Object[1];
          paramValue[0] = val;
          ret = (Serializable) constr.newInstance( paramValue );
        }
      }
      catch (Exception x)
      {
        Log.exception( x );
        throw new StatusException( "Constructor of primitive " + classname + " failed: " + x );
      }
      if (null == ret)
      {
        throw new StatusException( "Null instance created of request object of " + classname );
      }
    }
    else if (classname.charAt( 0 ) == '[')
    {
      // Decoded from the element's value as Base64; without a value the result is a null array
      // rather than an exception.
      if (classname.equals( "[B" ))
      {
        SoapValue v = xmltree.getValue();
        byte[] content = null;
        if (v != null)
          content = ByteCodec.decodeBase64( v.getText() );
        ret = content;
      }
      else
      {
        // For primitive arrays the elements are first decoded as wrapper objects and unboxed into
        // the primitive array afterwards.
        Object[] genericArray;
        Class arrayElementClass;
        Class primitive = null;
        if (classname.equals( "[I" ))
        {
          arrayElementClass = Integer.class;
          primitive = Integer.TYPE;
        }
        else if (classname.equals( "[Z" ))
        {
          arrayElementClass = Boolean.class;
          primitive = Boolean.TYPE;
        }
        else if (classname.equals( "[S" ))
        {
          arrayElementClass = Short.class;
          primitive = Short.TYPE;
        }
        else if (classname.equals( "[J" ))
        {
          arrayElementClass = Long.class;
          primitive = Long.TYPE;
        }
        else if (classname.equals( "[F" ))
        {
          arrayElementClass = Float.class;
          primitive = Float.TYPE;
        }
        else if (classname.equals( "[D" ))
        {
          arrayElementClass = Double.class;
          primitive = Double.TYPE;
        }
        else if (classname.equals( "[C" ))
        {
          arrayElementClass = Character.class;
          primitive = Character.TYPE;
        }
        else
        {
          // Same name derivation as in encoding, e.g. "[Ljava.lang.String;" gives
          // "java.lang.String".
          String elementClassName = null;
          if (classname.startsWith( "[[" ))
            elementClassName = classname.substring( 1 );
          else
            elementClassName = classname.substring( 2, classname.length() - 1 );
          try
          {
            arrayElementClass = Class.forName( elementClassName );
          }
          catch (Exception e)
          {
            throw new StatusException( "Array class " + elementClassName + " not found for SOAP: " + e );
          }
        }
        // The names of the returned children are not compared here; each child is decoded as
        // arrayElementClass in document order.
        SoapElement[] eles = xmltree.getChildren( null );
        int length = (null == eles ? 0 : eles.length);
        // Creating the array with the element class lets the cast to Object[] succeed for wrappers
        // and beans alike; no children gives an empty array, not null.
        genericArray = (Object[]) Array.newInstance( arrayElementClass, length );
        for (int i = 0; i < length; i++)
        {
          SoapElement ele = eles[i];
          genericArray[i] = SoapBeanMapper.decodeObject( arrayElementClass, ele );
        }
        ret = genericArray;
        // Only set for the seven primitive element types; other arrays are returned as the
        // Object[] built above.
        if (primitive != null)
        {
          if (primitive == Integer.TYPE)
          {
            int[] ints = new int[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              ints[i] = (Integer) genericArray[i];
            ret = ints;
          }
          else if (primitive == Boolean.TYPE)
          {
            boolean[] bools = new boolean[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              bools[i] = (Boolean) genericArray[i];
            ret = bools;
          }
          else if (primitive == Short.TYPE)
          {
            short[] shorts = new short[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              shorts[i] = (Short) genericArray[i];
            ret = shorts;
          }
          else if (primitive == Long.TYPE)
          {
            long[] longs = new long[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              longs[i] = (Long) genericArray[i];
            ret = longs;
          }
          else if (primitive == Float.TYPE)
          {
            float[] floats = new float[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              floats[i] = (Float) genericArray[i];
            ret = floats;
          }
          else if (primitive == Double.TYPE)
          {
            double[] doubles = new double[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              doubles[i] = (Double) genericArray[i];
            ret = doubles;
          }
          else if (primitive == Character.TYPE)
          {
            char[] chars = new char[genericArray.length];
            for (int i = 0; i < genericArray.length; i++)
              chars[i] = (Character) genericArray[i];
            ret = chars;
          }
        }
      }
    }
    else if (classname.equals( "java.util.Vector" ))
    {
      // Refused for the same reason as in encoding: the element type is unknown.
      throw new StatusException( "Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead." );
    }
    else if (classname.equals( "java.util.Date" ))
    {
      String val = xmltree.getText();
      try
      {
        // Accepts both "+02:00" and "+0200" offsets; a ParseException is turned into a
        // StatusException with the same message.
        ret = parseXmlDateTime( val );
      }
      catch (ParseException x)
      {
        throw new StatusException( x.getMessage() );
      }
    }
    else if (objClass.isEnum())
    {
      // Expects the exact constant name written by name(); an unknown name makes Enum.valueOf
      // throw IllegalArgumentException, which is not caught here.
      ret = Enum.valueOf( objClass, xmltree.getText() );
    }
    else
    {
      try
      {
        // Beans need a public no-arguments constructor and must be Serializable, or decoding stops
        // with a StatusException.
        Constructor constr = objClass.getConstructor( (Class[]) null );
        ret = (Serializable) constr.newInstance( (Object[]) null );
      }
      catch (Exception x)
      {
        Log.exception( x );
        throw new StatusException( "Constructor of " + classname + " failed for SOAP: " + x );
      }
      // Each public set method looks for the child whose name follows "set", e.g. setStatusCode
      // reads the child "StatusCode".
      Method[] methods = objClass.getMethods();
      for (int i = 0; i < methods.length; i++)
      {
        String methodName = methods[i].getName();
        if (methodName.startsWith( "set" ))
        {
          SoapElement valtree = null;
          try
          {
            valtree = xmltree.getChild( methodName.substring( 3 ) );
          }
          catch (Exception x)
          {
            throw new StatusException( "Could not get XML child of " + classname );
          }
          // Elements using the names ErrorMessageStatus and ErrorMessage are still read: they fill
          // StatusCode and StatusMsg when the newer names are absent.
          if (null == valtree)
          {
            if (methodName.equalsIgnoreCase( "setStatusCode" ))
            {
              try
              {
                valtree = xmltree.getChild( "ErrorMessageStatus" );
                if (null != valtree)
                  Log.debug( "Convert ErrorMessageStatus from old request object to StatusCode." );
              }
              catch (Exception x)
              {
                Log.trace( "No XML children 'StatusCode' or 'ErrorMessageStatus' could be found for " + classname );
              }
            }
            else if (methodName.equalsIgnoreCase( "setStatusMsg" ))
            {
              try
              {
                valtree = xmltree.getChild( "ErrorMessage" );
                if (null != valtree)
                  Log.debug( "Convert ErrorMessage from old request object to StatusMsg." );
              }
              catch (Exception x)
              {
                Log.trace( "No XML children 'StatusMsg' or 'ErrorMessage' could be found for " + classname );
              }
            }
          }
          if (null != valtree)
          {
            Method method = methods[i];
            Class[] params = method.getParameterTypes();
            // Only setters that found a child are checked, and one with a parameter count other
            // than one aborts the whole decoding.
            if (params.length != 1)
              throw new StatusException( "Set-method " + methodName + " of " + classname + " has " + params.length + " parameters." );
            Class paramClass = params[0];
            // Primitive parameters are mapped to their wrappers.
            if (paramClass.getName().equals( "boolean" ))
              paramClass = Boolean.class;
            else
              if (paramClass.getName().equals( "int" ))
                paramClass = Integer.class;
              else
                if (paramClass.getName().equals( "long" ))
                  paramClass = Long.class;
                else
                  if (paramClass.getName().equals( "double" ))
                    paramClass = Double.class;
                  else
                    if (paramClass.getName().equals( "float" ))
                      paramClass = Float.class;
                    else
                      if (paramClass.getName().equals( "short" ))
                        paramClass = Short.class;
                      else
                        if (paramClass.getName().equals( "byte" ))
                          paramClass = Byte.class;
                        else
                          if (paramClass.getName().equals( "char" ))
                            paramClass = Character.class;
            // Recurses with the wrapper class; a StatusException from a nested value propagates,
            // since the catch below covers only the setter call.
            Serializable sval = SoapBeanMapper.decodeObject( paramClass, valtree );
            try
            {
              Object[] pv = new Object[1];
              pv[0] = sval;
              // A failing setter, e.g. one that rejects the value or receives null for a primitive
              // parameter, is only logged, and decoding continues with that attribute left at its
              // constructor value.
              method.invoke( ret, pv );
            }
            catch (Exception x)
            {
              Log.warn( "Could not decode value of " + objClass + "." + methodName + " for SOAP: " + x + ", " + sval );
              Log.exception( x );
            }
          }
        }
      }
    }
    // Null only for a wrapper with missing text or a byte array without a value; other branches
    // either build a value or throw.
    return ret;
  }

  /**
   * Parse a XSD datetime into a new Date() object.
   * @param xmldatetime the XSD string to be parsed.
   * @return the Date object
   * @throws ParseException if the format could not be parsed.
   */
  public static Date parseXmlDateTime( String xmldatetime ) throws ParseException
  {
    String xmldt = xmldatetime;
    // Removes a colon in the offset, e.g. "2020-05-04T10:15:30+02:00" becomes
    // "2020-05-04T10:15:30+0200", the RFC 822 form the Z pattern parses.
    if (xmldt.charAt( xmldt.length() - 3 ) == ':')
      xmldt = xmldt.substring( 0, xmldt.length() - 3 ) + xmldt.substring( xmldt.length() - 2 );
    // A dot marks fractional seconds, which need the SSS pattern, e.g.
    // "2020-05-04T10:15:30.123+0200".
    int p = xmldt.indexOf( '.' );
    SimpleDateFormat sdf = null;
    if (p > 0)
      sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ" );
    else
      sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZZZZZ" );
    Date ret = null;
    try
    {
      ret = sdf.parse( xmldt );
    }
    catch (ParseException x)
    {
      // The new exception uses error offset 0 and names the normalized string, not the original
      // input.
      throw new ParseException( "Invalid XML dateTime: " + xmldt + ": " + x.getMessage(), 0 );
    }
    return ret;
  }

}
