package com.zalnoren.mbs.impl.services.fim;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A tool for building string representations of different values.
 * 
 */
public final class StringFormatter {

  /**
   * string for presenting 'null' value
   */
  public static final String NOT_AVAILABLE = "N/A";


  /**
   * This class is not intended to be instantiated.
   */
  private StringFormatter() {
    // do nothing
  }


  /**
   * Prints given object in readable format to specified print stream.
   * 
   * @param out
   *            print stream to print in
   * @param value
   *            any java object to be printed
   * @return true if a bean or a map was printed and false otherwise.
   */
  public static boolean printValue(PrintStream out, Object value) {
    return printValue(out, value, 30);
  }

  /**
   * Prints to the specified print stream the character representation of the
   * specified object, indenting new lines to the given position.
   * 
   * @param out
   *            print stream to print in
   * @param value
   *            <code>any</code> java object to be printed
   * @param startIndent
   *            position where new lines must start
   * @return true if a bean or a map was printed and false otherwise.
   */
  public static boolean printValue(PrintStream out, Object value,
                                   int startIndent) {
    // The writer does not flush on its own, so the flush below is what pushes the text to the
    // stream. The writer is not closed, because that would also close the caller's stream.
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out), false);
    boolean beanPrinted = StringFormatter.printValue(pw, value, startIndent,
                                                     true);
    pw.flush();
    return beanPrinted;

  }

  /**
   * Prints to the specified print writer the character representation of the
   * specified object, indenting new lines to the given position.
   * 
   * @param pw
   *            print writer to print in
   * @param value
   *            <code>any</code> java object to be printed
   * @param startIndent
   *            position where new lines must start
   * @param insertNewLine
   *            true to insert new line
   * @return true if a bean or a map was printed and false otherwise.
   */
  public static boolean printValue(PrintWriter pw, Object value,
                                   int startIndent, boolean insertNewLine) {
    // Beans are printed multi-line by printBeanValue and end without a trailing newline.
    // insertNewLine only applies to the non-bean path.
    if (value != null && isBeanValue(value.getClass())) {
      StringFormatter.printBeanValue(pw, value, startIndent);
      return true;
    }

    // for the rest cases are transparent
    StringFormatter.printValue(pw, value, startIndent);

    if (insertNewLine) {
      pw.println();
    }

    // The result tells the caller the output spanned several lines: true for a bean (above) or a
    // Map, false for null and everything else.
    return value == null ? false : Map.class.isAssignableFrom(value.getClass());
  }

  /**
   * Prints the value to the print writer based on the value content. A null
   * value is printed as <code>N/A</code>.
   * 
   * @param pw
   *            print writer to print in
   * @param value
   *            object representation to be appended
   * @param indent
   *            currentIntent
   * @return true if a Map instance was appended or false otherwise
   */
  private static boolean printValue(PrintWriter pw, Object value, int indent) {

    if (value == null) {
      pw.print(NOT_AVAILABLE);
      return false;
    }

    Class valueClass = value.getClass();
    if (valueClass.isPrimitive()
        || valueClass == Boolean.class
        || valueClass == String.class
        || valueClass == Character.class
        || valueClass == Class.class
        || Number.class.isAssignableFrom(valueClass)
        || Enum.class.isAssignableFrom(valueClass)) {

      if (value instanceof Class) {
        pw.print(((Class) value).getName());
      } else {
        pw.print(String.valueOf(value));
      }

    } else if (valueClass == Object.class) {
      pw.print("java.lang.Object{}");
    } else if (value instanceof List) {

      List list = (List) value;
      int size = list.size();
      if (size == 0) {
        pw.print("[]");
      } else {

        Object valueList = null;
        boolean isBeanPrinted = false;
        for (int i = 0; i < size; i++) {
          valueList = list.get(i);

          if (valueList != null) {

            // check whether the first non-null element is a bean or a map
            isBeanPrinted = isBeanValue(valueList.getClass())
                            || Map.class.isAssignableFrom(valueList.getClass());
            break;
          }
        }

        pw.print('{');
        // How the first element prints decides the layout. If it printed as a map, each later
        // element starts on a new line, indented one column deeper.
        isBeanPrinted = printValue(pw, list.get(0), indent + 1);
        if (isBeanPrinted) {
          indent++;
        }

        for (int i = 1; i < size; i++) {
          if (isBeanPrinted) {
            pw.print(", ");
            insertNewLineIndent(pw, indent);
          } else {
            pw.print(", ");
          }
          printValue(pw, list.get(i), indent);
        }

        if (isBeanPrinted) {
          // Puts the closing bracket on its own line at the indentation the list started with.
          insertNewLineIndent(pw, indent - 1);
        }
        pw.print('}');
      }
    } else if (valueClass.isArray()) {

      int length = Array.getLength(value);
      if (length == 0) {
        pw.print("[]");
      } else {

        pw.print('[');
        boolean isBeanPrinted = printValue(pw, Array.get(value, 0),
                                           indent + 1);
        if (isBeanPrinted) {
          indent++;
        }

        for (int i = 1; i < length; i++) {
          if (isBeanPrinted) {
            pw.print(", ");
            insertNewLineIndent(pw, indent);
          } else {
            pw.print(", ");
          }
          printValue(pw, Array.get(value, i), indent);
        }

        if (isBeanPrinted) {
          insertNewLineIndent(pw, indent - 1);
        }

        pw.print(']');
      }
    } else if (value instanceof Map) {

      Map map = (Map) value;
      int size = map.size();
      if (size == 0) {
        pw.print("{}");
      } else {
        List keys = new ArrayList(map.keySet());
        try {
          // Keys that are not mutually comparable throw here. They are then printed in the map's
          // own iteration order.
          Collections.sort(keys);
        } catch (Exception e) {
          // keys cannot be sorted - just print them as they are kept
        }

        Iterator iterator = keys.iterator();
        // Keys may be of any type. Their string form is used for the value alignment.
        Object key = iterator.next();
        Object keyValue = null;
        pw.print('{');
        int mapIndent = indent + 1;
        printValue(pw, key, indent);
        pw.print(": ");
        keyValue = map.get(key);
        // Values are aligned after "key: ". For example, key "id" with indent 4 gives mapIndent 5,
        // and the value indent is 5 + 2 + 2 = 9.
        printValue(pw, keyValue, mapIndent + String.valueOf(key).length() + 2);

        while (iterator.hasNext()) {
          key = iterator.next();
          keyValue = map.get(key);

          pw.print(", ");
          insertNewLineIndent(pw, mapIndent);
          printValue(pw, key, mapIndent);
          pw.print(": ");
          printValue(pw, keyValue, mapIndent + String.valueOf(key).length() + 2);
        }

        pw.print('}');
      }

      // Only the Map branch reports true, which makes an enclosing list or array switch to one
      // element per line.
      return true;
    } else if (Collection.class.isAssignableFrom(valueClass)) {

      // collection is printed as one level set e.g. not for a map
      Collection collection = (Collection) value;
      int size = collection.size();
      if (size == 0) {
        pw.print("{}");
      } else {
        // The collection is copied first so sorting never reorders the caller's collection.
        List keys = new ArrayList(collection);
        try {
          Collections.sort(keys);
        } catch (Exception e) {
          // elements cannot be sorted - just print them as they are kept
        }

        Iterator iterator = keys.iterator();

        pw.print('{');
        printValue(pw, iterator.next(), indent);
        while (iterator.hasNext()) {
          pw.print(", ");
          printValue(pw, iterator.next(), indent);
        }

        pw.print('}');
      }
    } else {
      // that should be a structure
      printBeanValue(pw, value, indent);
    }
    return false;
  }

  /**
   * Inserts new line char to the print writer and spaces to format to the
   * given indentation.
   * 
   * @param pw
   *            the writer where the new line must be added
   * @param indent
   *            the indentation of the new line
   */
  private static void insertNewLineIndent(PrintWriter pw, int indent) {
    pw.println();
    printSpaces(pw, indent, 0);
  }

  /**
   * Get the String representation of the value parameter
   * 
   * @param value
   *            any java object
   * @return the string representation
   */
  public static String valueToString(Object value) {
    StringBuffer sb = new StringBuffer();
    addValue(sb, value);
    return sb.toString();
  }

  /**
   * Appends the single line representation of the object to the buffer. The
   * object might be a model bean, a simple object (string, int), a
   * collection, a map, an array or null.
   * 
   * @param sb
   *            buffer to set the representation into
   * @param value
   *            the representation to be appended
   */
  private static void addValue(StringBuffer sb, Object value) {
    if (value == null) {
      sb.append("null");
    } else {
      Class valueClass = value.getClass();
      if (valueClass.isPrimitive()
          || valueClass == Boolean.class
          || valueClass == String.class
          || valueClass == Character.class
          || valueClass == Class.class
          || Number.class.isAssignableFrom(valueClass)
          || Enum.class.isAssignableFrom(valueClass)) {
        if (value instanceof Class) {
          sb.append(((Class) value).getName());
        } else {
          sb.append(String.valueOf(value));
        }
      } else if (value instanceof List) {
        List list = (List) value;
        int size = list.size();
        if (size == 0) {
          sb.append("{}");
        } else {
          sb.append('{');
          addValue(sb, list.get(0));
          for (int i = 1; i < size; i++) {
            sb.append(',');
            addValue(sb, list.get(i));
          }
          sb.append('}');
        }
      } else if (valueClass.isArray()) {
        int length = Array.getLength(value);
        if (length == 0) {
          sb.append("[]");
        } else {
          sb.append('[');
          addValue(sb, Array.get(value, 0));
          for (int i = 1; i < length; i++) {
            sb.append(',');
            addValue(sb, Array.get(value, i));
          }
          sb.append(']');
        }
      } else if (value instanceof Map) {
        Map map = (Map) value;
        int size = map.size();
        if (size == 0) {
          sb.append("{}");
        } else {
          sb.append('{');
          // Unlike printValue, map entries here are appended in the map's iteration order,
          // unsorted.
          Iterator iterator = map.entrySet().iterator();
          Map.Entry entry = (Map.Entry) iterator.next();
          addValue(sb, entry.getKey());
          sb.append(':');
          addValue(sb, entry.getValue());
          while (iterator.hasNext()) {
            sb.append(',');
            entry = (Map.Entry) iterator.next();
            addValue(sb, entry.getKey());
            sb.append(':');
            addValue(sb, entry.getValue());
          }
          sb.append('}');
        }
      } else if (Collection.class.isAssignableFrom(valueClass)) {
        // collection is printed as one level set
        // e.g. not for a map
        Collection collection = (Collection) value;
        int size = collection.size();
        if (size == 0) {
          sb.append("{}");
        } else {
          List keys = new ArrayList(collection);
          try {
            Collections.sort(keys);
          } catch (Exception e) {
            // elements cannot be sorted - keep them as they are
          }
          Iterator iterator = keys.iterator();
          sb.append('{');
          addValue(sb, iterator.next());
          while (iterator.hasNext()) {
            sb.append(", ");
            addValue(sb, iterator.next());
          }
          sb.append('}');
        }
      } else {
        // that should be a structure
        addBeanValue(sb, value, new ArrayList());
      }
    }
  }

  /**
   * We call model bean class any of those that are not such well known
   * classes.
   * 
   * @param valueClass
   *            the value class
   * @return true if the value class is model bean
   */
  public static boolean isBeanValue(Class valueClass) {
    // Anything outside the known value families counts as a bean: primitives, Boolean, String,
    // Character, Class, numbers, enums, Object itself, collections, maps and arrays. Its public
    // getters are then printed.
    return !valueClass.isPrimitive()
           && valueClass != Boolean.class
           && valueClass != String.class
           && valueClass != Character.class
           && valueClass != Class.class
           && !Number.class.isAssignableFrom(valueClass)
           && valueClass != Object.class
           && !Collection.class.isAssignableFrom(valueClass)
           && !Enum.class.isAssignableFrom(valueClass)
           && !List.class.isAssignableFrom(valueClass)
           && !Map.class.isAssignableFrom(valueClass)
           && !valueClass.isArray();
  }

  /**
   * Prints a model bean presentation to the given print stream.
   * 
   * @param out
   *            print stream to print in
   * @param bean
   *            beans that (at least in our understanding) have getter methods
   *            only, and that's all
   * @param startIndent
   *            start indentation
   */
  public static void printBeanValue(PrintStream out, Object bean,
                                    int startIndent) {
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out), false);
    printBeanValue(pw, bean, startIndent, new ArrayList());
    pw.flush();
  }

  /**
   * Prints a model bean presentation to the given print writer.
   * 
   * @param pw
   *            writer to be used
   * @param bean
   *            beans that (at least in our understanding) have getter methods
   *            only, and that's all
   * @param startIndent
   *            start indentation
   * @return the end indent set from the printing
   */
  public static int printBeanValue(PrintWriter pw, Object bean,
                                   int startIndent) {
    return printBeanValue(pw, bean, startIndent, new ArrayList());
  }

  /**
   * Prints given bean value to the writer and moves the start of next string
   * to the given indentation. The function returns the last indent after the
   * bean properties are printed. This indent must be used as start for next
   * printing.
   * 
   * @param pw
   *            write to be used
   * @param bean
   *            beans that (at least in our understanding) have getter methods
   *            only, and that's all
   * @param indent
   *            the indentation that must be added for inner elements of a special
   *            format.
   * @param beans
   *            list of bean values already printed
   * 
   * @return the end indent set from the printing
   */
  private static int printBeanValue(PrintWriter pw, Object bean, int indent,
                                    List beans) {
    pw.println(bean.getClass().getName());
    // If this bean is already on the current printing path, its nested beans are skipped. This
    // breaks cycles, while simple properties are still printed.
    boolean includeInnerBeans = !beans.contains(bean);
    beans.add(bean);

    // getMethods returns public methods only, inherited ones included, in no guaranteed order.
    Method[] methods = bean.getClass().getMethods();

    int beanIndent = indent + 2;
    printSpaces(pw, beanIndent, 0);
    pw.print('{');
    boolean firstRow = true;

    for (int i = 0; i < methods.length; i++) {

      // The first printed row follows the '{' directly, so it gets no indent. Later rows line up
      // one column after the brace.
      indent = firstRow ? 0 : beanIndent + 1;

      String name = methods[i].getName();
      Class[] params = methods[i].getParameterTypes();
      Class result = methods[i].getReturnType();

      // skip static methods
      if ((methods[i].getModifiers() & Modifier.STATIC) != 0) {
        continue;
      }

      // only getters without parameters, except getClass()
      if (params.length != 0
          || (result == Class.class && name.equals("getClass"))) {
        continue;
      }

      // A "get" name needs at least two characters after the prefix. For example, getName becomes
      // "name", while getX is skipped.
      if (name.startsWith("get") && name.length() > 4) {
        name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
      } else if (name.startsWith("is") && name.length() > 3) {
        // The "is" prefix counts only for boolean or Boolean results. Anything else is skipped.
        if (result == Boolean.TYPE || result == Boolean.class) {
          name = Character.toLowerCase(name.charAt(2)) + name.substring(3);
        } else {
          continue;
        }
      } else {
        continue;
      }
      Object value = null;
      try {
        value = methods[i].invoke(bean, (Object[]) null);
        firstRow = false;
        if (value == null) {
          printBeanPropertyName(pw, name, indent);
          pw.println("null");
        } else if (value.equals(bean)) {
          printBeanPropertyName(pw, name, indent);
          pw.println("THIS");
        } else if (isBeanValue(value.getClass())) {
          if (includeInnerBeans) {
            printBeanPropertyName(pw, name, indent);
            // Nested output starts past "name: ". The array branch restores the indent afterwards.
            indent = indent + name.length() + 2;
            if (value.getClass().isArray()) {
              Object[] valueArray = (Object[]) value;

              if (valueArray[0] == null) {
                pw.println("null");
              } else if (valueArray[0].equals(bean)) {
                pw.println("THIS");
              } else {
                printBeanValue(pw, valueArray[0], indent, beans);
              }

              for (int ii = 1; ii < valueArray.length; ii++) {
                printSpaces(pw, indent, 0);
                pw.println("--------------------");
                printSpaces(pw, indent, 0);
                if (valueArray[ii] == null) {
                  pw.println("null");
                } else if (valueArray[ii].equals(bean)) {
                  pw.println("THIS");
                } else {
                  printBeanValue(pw, valueArray[ii], indent, beans);
                }
              }
              indent = indent - name.length() - 2;
            } else {
              printBeanValue(pw, value, indent, beans);
              pw.println();
            }
          }
        } else {
          printBeanPropertyName(pw, name, indent);
          printValue(pw, value, indent, true);
        }
      } catch (InvocationTargetException e) {
        printBeanPropertyName(pw, name, indent);
        Throwable targetException = e.getTargetException();
        if (targetException != null) {
          targetException.printStackTrace(pw);
        } else {
          e.printStackTrace(pw);
        }
      } catch (Throwable e) {
        printBeanPropertyName(pw, name, indent);
        e.printStackTrace(pw);
      }
    }

    printSpaces(pw, beanIndent, 0);
    pw.print('}');

    // The bean is removed when done so that siblings sharing it still print fully. Only ancestors
    // block nesting.
    beans.remove(bean);
    return indent;
  }

  /**
   * Prints given property name to given writer in the format that a bean
   * value must be presented, for example
   * 
   * <pre>
   * driver: 
   * </pre>
   * 
   * @param pw
   *            the writer to be used
   * @param propName
   *            the property name to be written
   * @param indent
   *            the indent to applied in front of property name
   */
  private static void printBeanPropertyName(PrintWriter pw, String propName,
                                      int indent) {
    if (indent > 0) {
      printSpaces(pw, indent, 0);
    }
    pw.print(propName);
    pw.print(": ");
  }

  /**
   * Appends the given model bean to specified string buffer.
   * 
   * @param sb
   *            string buffer for model bean attaching
   * @param bean
   *            beans that (at least in our understanding) that are only setters
   *            and getters
   * @param beans
   *            list of bean values already printed
   */
  private static void addBeanValue(StringBuffer sb, Object bean, List beans) {
    // As in printBeanValue, nested beans are skipped when this bean is already on the current
    // path.
    boolean includeInnerBeans = !beans.contains(bean);
    beans.add(bean);

    Method[] methods = bean.getClass().getMethods();

    sb.append('{');
    boolean isNextElement = false;

    for (int i = 0; i < methods.length; i++) {
      String name = methods[i].getName();
      Class[] params = methods[i].getParameterTypes();
      Class result = methods[i].getReturnType();

      // skip static methods
      if ((methods[i].getModifiers() & Modifier.STATIC) != 0) {
        continue;
      }

      // only getters without parameters, except getClass()
      if (params.length != 0
          || (result == Class.class && name.equals("getClass"))) {
        continue;
      }

      if (name.startsWith("get") && name.length() > 4) {
        name = Character.toLowerCase(name.charAt(3)) + name.substring(4);
      } else if (name.startsWith("is") && name.length() > 3) {
        if (result == Boolean.TYPE || result == Boolean.class) {
          name = Character.toLowerCase(name.charAt(2)) + name.substring(3);
        } else {
          continue;
        }
      } else {
        continue;
      }

      Object value = null;
      try {
        value = methods[i].invoke(bean, (Object[]) null);

        if (isNextElement) {
          // A comma goes before every property except the first one written.
          sb.append(',');
        }
        isNextElement = true;
        if (value == null) {
          addKeyValuePair(sb, name, "null");
        } else if (value.equals(bean)) {
          addKeyValuePair(sb, name, "THIS");
        } else if (isBeanValue(value.getClass())) {
          if (includeInnerBeans) {
            sb.append(name);
            if (value.getClass().isArray()) {
              Object[] valueArray = (Object[]) value;

              if (valueArray[0] == null) {
                sb.append(':');
                sb.append("null");
              } else if (valueArray[0].equals(bean)) {
                sb.append(':');
                sb.append("THIS");
              } else {
                addBeanValue(sb, valueArray[0], beans);
              }

              for (int ii = 1; ii < valueArray.length; ii++) {
                sb.append(',');
                if (valueArray[ii] == null) {
                  sb.append("null");
                } else if (valueArray[ii].equals(bean)) {
                  sb.append("THIS");
                } else {
                  addBeanValue(sb, valueArray[ii], beans);
                }
              }
            } else {
              addBeanValue(sb, value, beans);
            }
          }
        } else {
          addKeyValuePair(sb, name, value);
        }
      } catch(InvocationTargetException e) {
        Throwable targetException = e.getTargetException();
        if (targetException != null) {
          // A failing getter is shown by its exception message in place of the value.
          addKeyValuePair(sb, name, targetException.getMessage());
        } else {
          addKeyValuePair(sb, name, e.getMessage());
        }
      } catch (Exception e) {
        addKeyValuePair(sb, name, e.getMessage());
      }
    }

    // Removed after finishing, so the path holds only the current chain of ancestors.
    beans.remove(bean);
    sb.append('}');
  }

  /**
   * Appends <code>String</code> name and <code>value</code> within given
   * buffer.
   * <p>
   * Example for a 'STRING' name and 'VALUE' as value the string to be added
   * will look like that
   * 
   * <pre>
   * STRING:VALUE
   * </pre>
   * 
   * @param sb
   *            the buffer where to add the value
   * @param key
   *            the name of the value
   * @param value
   *            the value to be represented
   */
  private static void addKeyValuePair(StringBuffer sb, String key, Object value) {
    sb.append(key);
    sb.append(':');
    // The value is formatted recursively with the same rules as valueToString.
    addValue(sb, value);
  }

  /**
   * Prints given number of spaces minus the length of string to be printed
   * afterwards. If the number of spaces is less or equal to the length of the
   * string, a single space is printed instead.
   * 
   * @param pw
   *            destination writer to add spaces
   * @param columnSpaces
   *            number of columnSpaces that must be added the string before
   * @param stringSpaces
   *            length of string that have to be printed afterwards
   * @return recommended position for next printing
   */
  public static int printSpaces(PrintWriter pw, 
                                int columnSpaces, 
                                int stringSpaces) {
    // For columnSpaces 10 and stringSpaces 4 this prints 6 spaces and returns 0. For 3 and 5 it
    // prints one space and returns 5 - 3 + 1 = 3.
    if (columnSpaces > stringSpaces) {
      char[] chars = new char[columnSpaces - stringSpaces];

      for (int i = 0; i < chars.length; i++) {
        chars[i] = ' ';
      }
      pw.print(chars);

      return 0;
    } else {
      pw.print(' ');
      return stringSpaces - columnSpaces + 1;
    }
  }
}
