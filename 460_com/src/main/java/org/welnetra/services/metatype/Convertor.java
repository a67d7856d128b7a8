package org.welnetra.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Convertor of objects to String and back.
 * Supported primitive types:
 * <lu>
 *    <li> Double
 *    <li> Float
 *    <li> Long
 *    <li> Integer
 *    <li> Short
 *    <li> Byte
 *    <li> Character
 *    <li> Boolean
 * </lu>
 * Compounded types:
 * <lu>
 *    <li> Vector
 *    <li> Dictionary
 *    <li> Arrays of primitives, String, Integer, Long, Float or Double.
 * </lu>
 */
public final class Convertor {

    // ---------- Members ----------

    /** The String separating object's elements. */
    public static final char VALUE_DELIMITER = ',';

    /** The String begining an array. */
    public static final char BEGIN_ARRAY = '{';

    /** The String ending an array. */
    public static final char END_ARRAY = '}';

    /** The String begining a vector. */
    public static final char BEGIN_VECTOR = '[';

    /** The String ending a vector. */
    public static final char END_VECTOR = ']';

    /** The String begining a dictionary. */
    public static final char BEGIN_DICTIONARY = '<';

    /** The String ending a dictionary. */
    public static final char END_DICTIONARY = '>';

    /** The escape character. */
    public static final char ESCAPE_CHARACTER = '\\';

    // ---------- Constructor ----------

    /** Prohibit creating instances. */
    private Convertor () {}

    // ---------- Public methods ----------

    /**
     * Creates a String representation of primitive, String or compounded types.
     *
     * @param object The object;
     * @return String Represenation of the object.
     * @throws IllegalArgumentException If not supported type.
     */
    public static String objectToString (Object object) {
        // A null object fails here with a NullPointerException, before any type check. Vector is
        // tested before List because Vector is itself a List; putting the List branch first would
        // turn Vectors into their plain toString form, without escaping.
        Class clazz = object.getClass();
		 if (clazz.isArray()) {
		     // Only String[] elements are escaped; the boxed number arrays below are written with
		     // toString as they are.
		     if (clazz == String[].class)
		         return Convertor.stringArrayToString((String[])object);
		     else if (clazz.getComponentType().isPrimitive()) // primitive array
		         return Convertor.primitiveArrayToString(object);
             else if (clazz == Integer[].class ||
                      clazz == Long[].class ||
                      clazz == Float[].class ||
                      clazz == Double[].class)
                      return Convertor.stringObjectToString((Object[])object);
		     // Object arrays of any other element type, such as Boolean[], are rejected.
		     throw new IllegalArgumentException(Messages.UNSUPPORTED_TYPE + clazz.getName());
         } else if (Vector.class.isAssignableFrom(clazz))
			return Convertor.vectorToString((Vector) object);
        else if (Dictionary.class.isAssignableFrom(clazz))
            return Convertor.dictionaryToString((Dictionary)object);
        else if (List.class.isAssignableFrom(clazz))
            return object.toString();
        // Anything else must be a Number, Boolean, Character or String.
        return coreObjectToString(object);
    }

    /**
     * Creates String array to String in the format <code>{String1,String2,.....}</code>.
     *
     * @param array The array of Strings.
     * @return String The String representation.
     */
    public static String stringArrayToString (String[] array) {
        int length = array.length;
        StringBuffer buffer = new StringBuffer(length * 20);
        buffer.append(BEGIN_ARRAY);
        if (length > 0)
            for (int i = 0; ;) {
                // Null elements are skipped, and the delimiter before an element is written only
                // when that element is non-null. So {"a",null,"b"} becomes "{a,b}", and the
                // element count is not kept.
                if (array[i] != null)
                    buffer.append(code(array[i]));
                // The delimiter goes between elements, never after the last one; an empty array
                // gives "{}".
                if (++i == length)
                    break;
                if (array[i] != null)
                    buffer.append(VALUE_DELIMITER);
            }
        buffer.append(END_ARRAY);
        return buffer.toString();
    }

    /**
     * Creates Object array to String in the format <code>{Object1,Object2,.....}</code>.
     *
     * @param array The array of Objects.
     * @return String The String representation.
     */
    public static String stringObjectToString (Object[] array) {
        int length = array.length;
        StringBuffer buffer = new StringBuffer(length * 20);
        buffer.append(BEGIN_ARRAY);
        if (length > 0)
            for (int i = 0; ; ) {
                if (array[i] != null)
                    buffer.append(array[i].toString());
                if (++i == length)
                    break;
                if (array[i] != null)
                    buffer.append(VALUE_DELIMITER);
            }
        buffer.append(END_ARRAY);
        return buffer.toString();
    }

    /**
     * Converts a primitive array into its String representation in the format:<br>
     * <code>{element1,element2,element3,.....}</code>.
     *
     * @param array Primitive java array.
     * @return String Represennation of the array.
     * @throws IllegalArgumentException If not supported type.
     */
    public static String primitiveArrayToString (Object array) {
        Class clazz = array.getClass();
        // Object arrays such as String[] are refused here; objectToString sends those to other
        // methods.
        if (clazz.isArray() && clazz.getComponentType().isPrimitive()) {
            int length = Array.getLength(array);
            StringBuffer buffer = new StringBuffer(length * 5);
            buffer.append(BEGIN_ARRAY);
            if (length > 0)
                for (int i = 0; ;) {
                    // Array.get boxes each primitive, e.g. int 7 into Integer 7, so
                    // coreObjectToString accepts it; char elements are escaped like any other
                    // value.
                    Object object = Array.get(array, i);
                    buffer.append(coreObjectToString(object));
                    if (++i == length)
                        break;
                    buffer.append(VALUE_DELIMITER);
                }
            buffer.append(END_ARRAY);
            return buffer.toString();
        }
        throw new IllegalArgumentException (Messages.NO_PRIMITIVE_ARRAY);
    }

    /**
     * Converts a Dictionary into its String representation in the format:<br>
     * <code><key1,value1,key2,value2.....></code> where keys are Strings and
     * values are core type objects.
     *
     * @param dictionary Dictionary to be converted.
     * @return String Represennation of the Dictionary.
     * @throws IllegalArgumentException If not supported type.
     */
    public static String dictionaryToString (Dictionary dictionary) {
        int size = dictionary.size();
        StringBuffer buffer = new StringBuffer(size * 50);
        buffer.append(BEGIN_DICTIONARY);
        if (size > 0) {
            Enumeration e = dictionary.keys();
            Object key;
            // The counter stops the loop after size pairs so no delimiter trails. Keys follow the
            // dictionary's enumeration order: a Hashtable with a->1 and b->2 may give "<a,1,b,2>"
            // or "<b,2,a,1>".
            for (int i = 0; e.hasMoreElements(); ) {
                key = e.nextElement();
                // Only String keys are written; the first key of another type aborts the whole
                // conversion.
                if (key instanceof String) {
					buffer.append(code(key.toString()));
					buffer.append(VALUE_DELIMITER);
					buffer.append(coreObjectToString(dictionary.get(key)));
                } else
                    throw new IllegalArgumentException(NLS.fmt(Messages.NON_STRING_KEY, key));
                if (++i == size)
                    break;
                buffer.append(VALUE_DELIMITER);
            }
        }
        buffer.append(END_DICTIONARY);
        return buffer.toString();
    }

    /**
     * Creates String representation of a Vector.
     * <code>[element1,element2,......]</code>
     *
     * @param vector Vector with the values.
     * @return String Represennation of the Vecotr.
     * @throws IllegalArgumentException If not supported type or elemennts of
     * different types in the Vecotr.
     */
    public static String vectorToString (Vector vector) {
        int size = vector.size();
        StringBuffer buffer = new StringBuffer(size * 20);
        buffer.append(BEGIN_VECTOR);
        if (size > 0) {
            Object object;
            Class clazz = null;
            for (int i = 0; ; ) {
                object = vector.elementAt(i);
                // The element is converted before its class is read, so a null element fails with
                // NULL_NOT_ALLOWED rather than with a NullPointerException from getClass.
                buffer.append(coreObjectToString(object));
                // The first element fixes the class. A later element of another class, e.g. a Long
                // after an Integer, is rejected even though both are Numbers.
                if (clazz == null)
                    clazz = object.getClass();
                else if (!clazz.equals(object.getClass()))
                    throw new IllegalArgumentException (Messages.VECTOR_MUST_CONTAIN_OBJECTS_SAME_TYPE);
                if (++i == size)
                    break;
                buffer.append(VALUE_DELIMITER);
            }
        }
        buffer.append(END_VECTOR);
        return buffer.toString();
    }

    /**
     * Creates String representation of a core type Object.
     *
     * @param object Number, Boolean, Character or String
     * @return String
     * @throws IllegalArgumentException If not supported type.
     */
    public static String coreObjectToString(Object object) {
        // Null is refused. The returned text is escaped, so "a,b" becomes "a\,b".
        if (object == null)
            throw new IllegalArgumentException(Messages.NULL_NOT_ALLOWED);
        else if (object instanceof Number || object instanceof Boolean ||
                object instanceof Character || object instanceof String)
            return code(object.toString());
        throw new IllegalArgumentException(Messages.NOT_SUPPORTED_TYPE +
            object.getClass().getName());
    }

    /**
     * Creats an object from its String representation.
     *
     * @param string Represents the whole object or one of its values.
     * @return Object Vector, Dictionary, String[] or String
     */
    public static Object stringToObject (String string) {
        // An empty string is returned unchanged, since charAt(0) below would fail on it. A value
        // starting with an escaped begin character, such as "\{x", takes the default branch
        // because its first character is the escape.
        if (string.length() == 0)
            return string;
        switch (string.charAt(0)) {
            case BEGIN_VECTOR:
                return stringToVector(string);
            case BEGIN_DICTIONARY:
                return stringToDictionary(string);
            case BEGIN_ARRAY:
                return stringToArray(string);
            default : // a value contaiter
                return decode(string);
        }
    }

    /**
     * Attempts to parse its String representation. If it is a container it creats
     * a String[] otherwise returns the same String.
     *
     * @param string Represents the whole object or one of its values.
     * @return Object
     */
    public static Object toStringOrArray (String string) {
        // Unlike toArray(String, char), a dictionary here becomes a flat key,value String[] with
        // no check for an even count.
        if (string.length() == 0)
            return string;
        char lEnd;
        switch (string.charAt(0)) {
            case BEGIN_VECTOR: lEnd = END_VECTOR;
                break;
            case BEGIN_DICTIONARY: lEnd = END_DICTIONARY;
                break;
            case BEGIN_ARRAY: lEnd = END_ARRAY;
                break;
            default : // a value contaiter
                return decode(string);
        }
        checkContainer(string, Messages.MALFORMED_STRING,
            string.charAt(0), lEnd);
        Vector v = extractValues(string.substring(1, string.length() - 1));
        return toArray(v);
    }

    /**
     * Parses a String in its representation as a String[].
     *
     * @param string The String to be parsed.
     * @param beginChar The character to mark the begining of the String[]
     * representation.
     * @throws IllegalArgumentException If not String[] String representation or
     * if the length is not even for Dictionary.
     */
    public static String[] toArray (String string, char beginChar) {
        // END_ARRAY is the default end, so the BEGIN_ARRAY case only has to break.
        char lEnd = END_ARRAY;
        switch (beginChar) {
            case BEGIN_VECTOR:
                lEnd = END_VECTOR;
                break;
            case BEGIN_DICTIONARY:
                lEnd = END_DICTIONARY;
                break;
            case BEGIN_ARRAY:
                break;
            default :
                throw new IllegalArgumentException (Messages.NOT_CONTAINER + string);
        }
        String[] array = null;
        checkContainer(string, Messages.MALFORMED_STRING, beginChar, lEnd);
        Vector v = extractValues(string.substring(1, string.length() - 1));
        array = toArray(v);
        // A dictionary must hold whole key,value pairs: "<a,1,b>" gives three values and is
        // rejected.
        if (beginChar == BEGIN_DICTIONARY && ((array.length % 2) == 1))
            throw new IllegalArgumentException (Messages.NOT_DICTIONARY + string);
        return array;
    }

    /**
     * Parses a String in its representation as a Vector.
     *
     * @param string The String to be parsed.
     * @throws IllegalArgumentException If not Vector String representation.
     */
    public static Vector stringToVector (String string) {
        checkContainer(string, Messages.NOT_VECTOR, BEGIN_VECTOR, END_VECTOR);
        return extractValues(string.substring(1, string.length() - 1));
    }

    /**
     * Parses a String in its representation as a String[].
     *
     * @param string The String to be parsed.
     * @throws IllegalArgumentException If not String[] String representation.
     */
    public static String[] stringToArray (String string) {
        checkContainer(string, Messages.NOT_ARRAY, BEGIN_ARRAY, END_ARRAY);
        Vector v = extractValues(string.substring(1, string.length() - 1));
        return toArray(v);
    }

    /**
     * Parses a String in its representation as a Dictionary.
     *
     * @param string The String to be parsed.
     * @throws IllegalArgumentException If not Dictionary String representation or
     * if the length of vector extracted is not even.
     */
    public static Dictionary stringToDictionary (String string) {
        checkContainer(string, Messages.NOT_DICTIONARY,
            BEGIN_DICTIONARY, END_DICTIONARY);
        int length = string.length();
        // The outer brackets are stripped before splitting; "<>" gives an empty Hashtable.
        Vector v = extractValues(string.substring(1, length - 1));
        length = v.size();
        if ((length % 2) == 0) {
            Dictionary d = new Hashtable();
            for (int i = 0; i < length; i++)
                d.put(v.elementAt(i), v.elementAt(++i));
            return d;
        }
        throw new IllegalArgumentException (Messages.NOT_DICTIONARY + string);
    }

    /**
     * Creates String with escaped delimiters.
     *
     * @param string
     * @return String
     */
    protected static String code(String string) {
        int length = string.length();
        StringBuffer buffer = new StringBuffer(length + 5);
        char ch;
        for (int i = 0; i < length; i++) {
            ch = string.charAt(i);
            // The delimiter and begin characters are escaped because extractValues treats them as
            // special. End characters are not escaped, since the parser looks at them only as the
            // last character of the whole string.
            switch (ch) {
                case ESCAPE_CHARACTER:
                case VALUE_DELIMITER:
                case BEGIN_DICTIONARY:
                case BEGIN_VECTOR:
                case BEGIN_ARRAY:
                    buffer.append(ESCAPE_CHARACTER);
                    break;
            }
            buffer.append(ch);
        }
        return buffer.toString();
    }

    /**
     * Removes all escaped delimiters and returns the real string value
     * for the token.
     *
     * @param string An extracted value including escape symbols
     * @return String The real String value.
     */
    protected static String decode(String string) {
        int length = string.length();
        StringBuffer buffer = new StringBuffer(length);
        boolean prevIsEscape = false;
        char ch;
        for (int i = 0; i < length; i++) {
            ch = string.charAt(i);
            // The flag flips on each backslash, and a backslash is dropped when it turns the flag
            // on: "a\,b" becomes "a,b", and two backslashes become one.
            if (ch == ESCAPE_CHARACTER && (prevIsEscape = !prevIsEscape))
                continue;
            prevIsEscape = false;
            buffer.append(ch);
        }
        return buffer.toString();
    }

    // ---------- Private methods ----------

    private static void checkContainer (String string, String errMsg,
        char pBegin, char pEnd) {
        int length = string.length();
        // At least the two bracket characters are required, so "{" alone is malformed while "{}"
        // is an empty container.
        if (length < 2 || string.charAt(0) != pBegin ||
            string.charAt(length - 1) != pEnd)
            throw new IllegalArgumentException (errMsg + string);
    }

    private static Vector extractValues (String string) {
        Vector v = new Vector();
        if (string.length() == 0)
            return v;
        // Delimiters are returned as tokens. Each escape, begin character and comma arrives as its
        // own one-character token, so longer tokens never contain them.
        StringTokenizer t = new StringTokenizer(string, new String(new char[]{
                ESCAPE_CHARACTER, BEGIN_ARRAY, BEGIN_DICTIONARY, BEGIN_VECTOR, VALUE_DELIMITER}), true);
        String token;
        boolean prevIsEscape = false;
        char ch;
        StringBuffer buffer = new StringBuffer();
        for (;t.hasMoreTokens();) {
            token = t.nextToken();
            if (token.length() == 1) { // may be a delimiter token
                ch = token.charAt(0);
                switch (ch) {
                    case ESCAPE_CHARACTER:
                        // A doubled escape stands for one literal backslash and clears the flag.
                        if (prevIsEscape) // previous was tag
                            buffer.append(ch);
                        prevIsEscape = !prevIsEscape; // change tag state
                        break;
                    case BEGIN_DICTIONARY:
                    case BEGIN_VECTOR:
                    case BEGIN_ARRAY:
                    case VALUE_DELIMITER:
                        // An escaped special character is kept as text. An unescaped begin
                        // character would start a nested container, which is not supported.
                        if (prevIsEscape) {
                            buffer.append(ch);
                            prevIsEscape = false;
                        } else if (ch != VALUE_DELIMITER) // begin an array inside
                            throw new IllegalArgumentException (Messages.BAD_FORMAT + string);
                        else {
                            // end of a value
                            v.addElement(buffer.toString());
                            buffer.setLength(0);
                            buffer.ensureCapacity(16);
                        }
                        break;
                    default : // not special character but one character token
                        if (prevIsEscape) // prevIsEscape = true, but not special char
                            throw new IllegalArgumentException (Messages.BAD_FORMAT + string);
                        buffer.append(token);
                }
            } else {
                // An escape may only precede a special character, so "a\xy" is rejected.
                if (prevIsEscape) // prevIsEscape = true, but not special char
                    throw new IllegalArgumentException (Messages.BAD_FORMAT + string);
                 buffer.append(token);
            }
        }
        // A lone escape at the end is malformed.
        if (prevIsEscape)
            throw new IllegalArgumentException (Messages.BAD_FORMAT + string);
        // The last value is always added, so "a," gives ["a", ""] and "a\,b,c" gives ["a,b", "c"].
        v.addElement(buffer.toString());
        return v;
    }

    /**
     * Every element added by extractValues is a String, so the copy into a String[] holds; a
     * Vector is passed in as the List.
     */
    private static String[] toArray (List v) {
        String[] array = new String[v.size()];
        v.toArray(array);
        return array;
    }

}
