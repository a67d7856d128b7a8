package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigUtils;
import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utilities for xml parsing.
 */
public final class XMLUtils {

  public static final String MINUS_CHAR = "-";
  public static final String DIEZ_CHAR = "#";
  public static final String ZERO_CHAR = "0";
  public static final String RAD16_0X_LOWER = "0x";
  public static final String RAD16_0X_UPPER = "0X";
  public static final String DOT_ZERO = ".0";
  
  public static final String NEW_LINE      = "\r\n";
  public static final char   SINGLE_QUOTE  = 34;
  public static final String TAB           = "  ";

  public static final String START_CONFIG_TAG    = "<config";
  public static final String END_CONFIG_TAG      = "</config>\r\n";

  public static final String START_PROPERTY_TAG  = "<property";
  public static final String END_PROPERTY_TAG    = "</property>\r\n";

  public static final byte [] END_CONFIG_TAG_BYTES = END_CONFIG_TAG.getBytes();
  
  public static ConfigXMLParser parser = null;

  private XMLUtils() {
  }

/**
 * Method parses XML string from input stream and create config node.
 * 
 * @param io configuration xml in input stream
 * @param configurableType the type of processed configurable
 * @exception CftException if something is bad in initialization data
 * @throws IOException if something happen during stream read
 */
  public static ConfigNode parseXML(InputStream io, String configurableType) 
    throws IOException, CftException {
    if(parser == null) {
      parser=new ConfigXMLParser();
    }
    ConfigNode config=null;
    List nodePath = new ArrayList(10);

    try {
      XmlPullParserFactory factory=XmlPullParserFactory.newInstance();
      XmlPullParser prs=factory.newPullParser();
      prs.setInput(io, "UTF-8");
      config = parser.parseConfig(prs, configurableType, nodePath);
    } catch(XmlPullParserException e) {
      throw new CftException(configurableType, convertToStrArray(nodePath),
        "Error XML parsing on line: " + e.getLineNumber(),
        null, null);
    }
    return config;
  }

  /**
   * Method generate xml and write it to output stream.
   * 
   * @param root root of the configuration tree
   * @param out stream to be filled with xml representation
   * @param configurableType the type of processed configurable
   */
  public static void toXML(ConfigNode root, OutputStream out, String configurableType)
      throws IOException, CftException {
    PrintWriter w=new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "utf-8")));
    configToXML(root, configurableType, new ArrayList(10), "", w);
    w.flush();
  }

  /**
   * Method build xml configuration node and its properties.
   * 
   * @param configNode the configuration node to be written to xml
   * @param configurableType the type of processed configurable
   * @param path the lookup path to given node
   * @param offSet tab offset
   * @param w print writer of resulting xml
   * @throws IOException if something happen during stream read
   */
  private static void configToXML(ConfigNode configNode, String configurableType, 
              List path, String offSet, PrintWriter w) 
      throws IOException, CftException {
    if(configNode == null) {
      return;
    }

    w.print(offSet);
    w.print(START_CONFIG_TAG);
    String name = configNode.getName();
    path.add(name);
    if(name != null) {
      w.print(" name=");
      w.print(SINGLE_QUOTE);
      w.print(ConfigUtils.escapeText(name));
      w.print(SINGLE_QUOTE);
    }
    w.print(">");
    w.print(NEW_LINE);

    // print properties
    if(configNode.propertiesSize() > 0) {
      Iterator it = configNode.entries().iterator();
      while(it.hasNext()) {
        Map.Entry e = (Map.Entry) it.next();
        String key = (String) e.getKey();
        Object value = e.getValue();
        if(value instanceof Map) {
          mapToXML(key, (Map) value, configurableType, path, offSet + TAB, w);
        } else {
          w.print(offSet);
          propertyToXml(key, value, configurableType, path, w);
        }
      }
    }

    // print children configs
    Iterator it = configNode.children().iterator();
    while(it.hasNext()) {
      ConfigNode child = (ConfigNode) it.next();
      configToXML(child, configurableType, path, offSet + TAB, w);
    }
    
    // print footer
    w.print(offSet);
    w.print(END_CONFIG_TAG);
  }

  /**
   * Method prints Map property to xml.
   * 
   * @param name the name of the given parameter
   * @param map map which should be printed
   * @param offSet tab offset
   * @param w print writer of resulting xml
   * @param configurableType the type of processed configurable
   * @param path the lookup path to given node
   * @throws IOException if something happen during stream read
   */
  public static void mapToXML(String name, Map map, String configurableType,
          List path, String offSet, PrintWriter w) 
          throws IOException, CftException {

    w.print(offSet);
    w.print(START_PROPERTY_TAG);
    path.add(name);
    if (name != null) {
      w.print(" key=");
      w.print(SINGLE_QUOTE);
      w.print(ConfigUtils.escapeText(name));
      w.print(SINGLE_QUOTE);
    }
    w.print(" type=");
    w.print(SINGLE_QUOTE);
    w.print("map");
    w.print(SINGLE_QUOTE);
    w.print(">");
    w.print(NEW_LINE);

    Iterator it = map.entrySet().iterator();

    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      String key = (String) e.getKey();
      Object value = e.getValue();
      if (value instanceof Map) {
        mapToXML(key, (Map) value, configurableType, path, offSet + TAB, w);
      } else {
        w.print(offSet);
        propertyToXml(key, value, configurableType, path, w);
      }
    }

    w.print(offSet);
    w.print(END_PROPERTY_TAG);
  }
  /**
   * Method print single property to xml.
   * 
   * @param key key of the property
   * @param value value of the property
   * @param configurableType the type of processed configurable
   * @param path the lookup path to given node
   * @param w print writer of resulting xml
   */
  private static void propertyToXml(String key, Object value, String configurableType,
              List path, PrintWriter w) throws CftException {
    if (value == null) {
      value = "null";
    }
    ObjectFactory factory = ObjectFactoryTracker.getFactory(value);
    if(factory == null) {
      String msg = "Unsupported config type: " + value.getClass().getName();
      throw new CftException(configurableType, convertToStrArray(path), msg, key,
        value.toString());
    }
    String type = factory.getConfigTypeName(value);
    String valueStr = factory.toString(value, type);

    w.print(TAB);
    w.print(START_PROPERTY_TAG);
    w.print(" key=");
    w.print(SINGLE_QUOTE);
    w.print(ConfigUtils.escapeText(key));
    w.print(SINGLE_QUOTE);
    w.print(" value=");
    w.print(SINGLE_QUOTE);
    w.print(ConfigUtils.escapeText(valueStr));
    w.print(SINGLE_QUOTE);
    w.print(" type=");
    w.print(SINGLE_QUOTE);
    w.print(type);
    w.print(SINGLE_QUOTE);
    w.print("/>");
    w.print(NEW_LINE);
  }

  public static String[] convertToStrArray(List list) {
    String[] arr = null;
    if(list != null) {
      arr = new String[list.size()];
      list.toArray(arr);
    }
    return arr;
  }

  /**
   * Method reads config from xml stream.
   * 
   * @param configurableType the type of processed configurable
   * @param is is the config data to be read
   * @return readed config
   * @exception CftException in case of parse errors
   * @exception IOException in case of other io errors
   */
  public static ConfigNode fromXML(String configurableType, InputStream is) 
    throws IOException, CftException {
    ConfigNode node = null;
    node = parseXML(is, configurableType);
    return node;
  }

  /**
   * Method parses array from string containing properly escaped staff and
   * contains all fields separated by comma. From this string creates an array.
   * The string have to contains properly escaped comma.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static String[] parseArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    ArrayList str = new ArrayList();
    String s = null;
    while (st.hasMoreTokens()) {
        s = s == null ? st.nextToken().trim() : s + st.nextToken();
        if(s.length() > 0 && s.charAt(s.length() - 1) == '\\') {
          char[] chars = s.toCharArray();
          chars[s.length() - 1] = ',';
          s = new String(chars);
          continue;
        }
        if(s.equals("null")) {
          s = null;
        }
        str.add(s);
        s=null;
    }
    String [] res = new String [str.size()];
    return (String[])str.toArray(res);
  }

  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static int[] parseIntArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    int[] intArray = new int[st.countTokens()];
    int i = 0;
    String s = null;
    while (st.hasMoreTokens()) {
        s = st.nextToken().trim();
        intArray[i] = Integer.decode(s).intValue();
        i++;
    }
    return intArray;
  }
  
  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static char[] parseCharArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    char[] charArray = new char[st.countTokens()];
    int i = 0;
    String s = null;
    while (st.hasMoreTokens()) {
        s = st.nextToken().trim();
        charArray[i] = parseChar(s);
        i++;
    }
    return charArray;
  }

  public static char parseChar(String s) {
    char c;
    if(s.length() == 1) {
      c = s.toCharArray()[0];
    } else if(s.startsWith("\\u")) {
      int parseInt=Integer.parseInt(s.substring(2),16);
      if(parseInt < 0 || parseInt > Character.MAX_VALUE) {
        throw new IllegalArgumentException("Invalid char: " + parseInt);
      }
      c=(char)parseInt;
    } else {
      throw new IllegalArgumentException("Invalid char: " + s);
    }
    return c;
  }

  public static boolean parseBoolean(String value) {
    return (value != null) && (value.length() == 4) && 
      "true".equalsIgnoreCase(value.trim());
  }

  /**
   * Method converts string representation for instance of the primitive type
   * "byte" to the actual instance.<br>
   * <BR>Valid types and their string representations:
   * <PRE>
   * Type name  Format/test the string against
   * boolean           a string equals, ignoring case, "true" or "false".
   * byte, short, int  all valid integer representations are supported:
   * + decimal numbers *
   * + hex numbers preceded by "#" *
   * + hex numbers preceded by "0x" or "0X" *
   * + octal numbers MUST be preceded by the digit zero ("0")
   * + signs are part of the number and go in front of marker chars.
   * char         single character.
   * long         all valid integer representations are supported, see above.
   * float, double  XXX.YYY (no floating point notations, no hex-floats, if value
   * is .YYY must contain leading zero.
   * </PRE>
   * 
   * @param nm string representation of the instance to be created
   * @return instance of type byte
   * @throws NumberFormatException if value can not be cast to the type byte
   */
  public static byte parseByte(String nm) throws NumberFormatException {
    int radix=10;
    int index=0;
    boolean negative=false;
    if(nm.startsWith(MINUS_CHAR)) {
      negative=true;
      index++;
    }
    int ind = nm.indexOf(DOT_ZERO);
    if(ind != -1) {
      nm=nm.substring(0, ind);
    }
    if(nm.startsWith(RAD16_0X_LOWER, index) || nm.startsWith(RAD16_0X_UPPER, index)) {
      index+=2;
      radix=16;
    } else if(nm.startsWith(DIEZ_CHAR, index)) {
      index++;
      radix=16;
    } else if(nm.startsWith(ZERO_CHAR, index) && nm.length() > 1 + index) {
      index++;
      radix=8;
    }
    if(nm.startsWith(MINUS_CHAR, index)) {
      throw new NumberFormatException("Negative sign in wrong position");
    }
    Integer result;
    try {
      String constant = negative ? MINUS_CHAR + nm.substring(index) : nm
          .substring(index);
      result = Integer.valueOf(constant,radix);
    } catch(NumberFormatException e) {
      throw new NumberFormatException("Can not cast to byte'" + nm + "'");
    }
    return result.byteValue();
  }

  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static boolean[] parseBooleanArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    boolean[] booleanArray = new boolean[st.countTokens()];
    int i = 0;
    String s = null;
    while(st.hasMoreTokens()) {
      s = st.nextToken().trim();
      booleanArray[i] = parseBoolean(s);
      i++;
    }
    return booleanArray;
  }

  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static long[] parseLongArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    long[] longArray = new long[st.countTokens()];
    int i = 0;
    String s = null;
    while(st.hasMoreTokens()) {
      s = st.nextToken().trim();
      longArray[i] = Long.decode(s).longValue();
      i++;
    }
    return longArray;
  }

  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static short[] parseShortArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    short[] shortArray = new short[st.countTokens()];
    int i = 0;
    String s = null;
    while(st.hasMoreTokens()) {
      s = st.nextToken().trim();
      shortArray[i] = Short.decode(s).shortValue();
      i++;
    }
    return shortArray;
  }

  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  public static float[] parseFloatArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    float[] floatArray = new float[st.countTokens()];
    int i = 0;
    String s = null;
    while(st.hasMoreTokens()) {
      s = st.nextToken().trim();
      floatArray[i] = Float.parseFloat(s);
      i++;
    }
    return floatArray;
  }

  /**
   * Method parses array from string which contains all fields separated by
   * comma. From this string creates an array.
   * 
   * @param arraystr string containing array
   * @return the created array
   */
  
  public static double[] parseDoubleArray(String arraystr) {
    StringTokenizer st = new StringTokenizer(arraystr, ",");
    double[] doubleArray = new double[st.countTokens()];
    int i = 0;
    String s = null;
    while(st.hasMoreTokens()) {
      s = st.nextToken().trim();
      doubleArray[i] = Double.parseDouble(s);
      i++;
    }
    return doubleArray;
  }

  public static String toHex(byte[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < array.length; i++) {
      String bs = Integer.toHexString(array[i] & 0xff);
      bs = bs.toUpperCase();
      if(bs.length() == 1) {
        bs = "0" + bs;
      }
      sb.append("0x").append(bs);
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }
  
  public static String toString(String [] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < array.length; i++) {
      sb.append(escapeComma(array[i]));
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(int[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < array.length; i++) {
      sb.append(array[i]);
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(char[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < array.length; i++) {
      sb.append(toString(array[i]));
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(boolean[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < array.length; i++) {
      sb.append(array[i] ? "true" : "false");
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(long[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < array.length; i++) {
      sb.append(array[i]);
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(short[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < array.length; i++) {
      sb.append(array[i]);
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(float[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < array.length; i++) {
      sb.append(array[i]);
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(double[] array) {
    if((array == null) || (array.length == 0)) {
      return "";
    }

    StringBuffer sb = new StringBuffer();

    for(int i = 0; i < array.length; i++) {
      sb.append(array[i]);
      if(i < array.length - 1) {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  public static String toString(char c) {
    if(Character.isDigit(c) || Character.isLetter(c)) {
      return String.valueOf(c);
    }
    String s;
    s=Integer.toHexString((int)c);
    switch (s.length()) {
    case(0): {
      s ="\\u0000";
      break;
    }
    case(1): {
      s ="\\u000"+s;
      break;
    }
    case(2): {
      s ="\\u00"+s;
      break;
    }
    case(3): {
      s ="\\u0"+s;
      break;
    }
    case(4): {
      s ="\\u"+s;
      break;
    }
    default: {
      throw new IllegalArgumentException("Invalid character: "+c);
    }
    }
    return s;
  }
  
  public static String escapeComma(String string) {
    if(string == null) {
      return "null";
    }
    int i = string.indexOf(',');
    if(i == -1) {
      return string;
    }
    return string.substring(0, i) + "\\," + 
      escapeComma(string.substring(i + 1));
  }
}
