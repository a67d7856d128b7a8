package com.zalnoren.mbs.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class provides methods for converting objects to a string representation.
 */
public final class Convertor {

    /**
     * Text format: arrays use {a,b}, lists use [a,b] and dictionaries use <k,v,k,v>. Delimiters
     * inside values are escaped with a backslash.
     */
    public static final char VALUE_DELIMITER = ',';

    public static final char BEGIN_ARRAY = '{';

    public static final char END_ARRAY = '}';

    public static final char BEGIN_LIST = '[';

    public static final char END_LIST = ']';

    public static final char BEGIN_DICTIONARY = '<';

    public static final char END_DICTIONARY = '>';

    public static final char ESCAPE_CHARACTER = '\\';

    private Convertor() {}

    /**
     * Converts a given value into its string representation. The value can be either
     * primitive (int, char, ...) or String, Number Boolean or an array of them.
     */
    public static String objectToString(Object o) {
        // A null o throws NullPointerException here.
        Class o_class = o.getClass();

        if (o_class.isArray()) {
            if (o_class == String[].class) {
                return stringArrayToString((String[]) o);
            } else if (o_class.getComponentType().isPrimitive()) {
                return primitiveArrayToString(o);
            } else if (o_class == Integer[].class || o_class == Long[].class ||
                    o_class == Float[].class || o_class == Double[].class) {
                return stringObjectToString((Object[]) o);
            }

            throw new IllegalArgumentException("Unsupported type " + o_class.getName());
        } else if (List.class.isAssignableFrom(o_class)) {
            return listToString((List) o);
        } else if (Dictionary.class.isAssignableFrom(o_class)) {
            return dictionaryToString((Dictionary) o);
        } else if (List.class.isAssignableFrom(o_class)) {
            return o.toString();
        } else {
            return coreObjectToString(o);
        }
    }

    /**
     * Converts a given String array into its string representation.
     *
     * @param array the array to be converted.
     *
     * @return a string representation of the given array.
     */
    public static String stringArrayToString(String[] array) {
        int array_length = array.length;

        StringBuffer strBuffer = new StringBuffer(array_length * 20);
        strBuffer.append(BEGIN_ARRAY);

        if (array_length > 0) {
            int i = 0;
            while (true) {
                // Null elements are skipped. For example, {"a",null,"b"} gives {a,b}. A null in
                // the last slot leaves a trailing delimiter, so {"a",null} gives {a,}.
                if (array[i] != null) {
                    strBuffer.append(Convertor.code(array[i]));
                }
                if (++i == array_length) {
                    break;
                }
                if (array[i] != null) {
                    strBuffer.append(VALUE_DELIMITER);
                }
            }
        }
        strBuffer.append(END_ARRAY);

        return strBuffer.toString();
    }

    /**
     * Converts a given Object array into its string representation.
     *
     * @param array the array to be converted.
     *
     * @return a string representation of the given array.
     */
    public static String stringObjectToString(Object[] array) {
        int array_length = array.length;

        StringBuffer strBuffer = new StringBuffer(array_length * 20);
        strBuffer.append(BEGIN_ARRAY);

        if (array_length > 0) {
            int i = 0;
            while (true) {
                if (array[i] != null) {
                    // Values are not escaped here. The allowed element types are numbers, whose
                    // text holds no delimiters.
                    strBuffer.append(array[i].toString());
                }
                if (++i == array_length) {
                    break;
                }
                if (array[i] != null) {
                    strBuffer.append(VALUE_DELIMITER);
                }
            }
        }
        strBuffer.append(END_ARRAY);

        return strBuffer.toString();
    }

    /**
     * Converts a given primitive array into its string representation.
     *
     * @param arr the array to be converted.
     *
     * @return a string representation of the given array.
     *
     * @throws IllegalArgumentException when the given object is not a
     * primitive array.
     */
    public static String primitiveArrayToString(Object arr) {
        Class arr_class = arr.getClass();

        if (!arr_class.isArray() || !arr_class.getComponentType().isPrimitive()) {
            throw new IllegalArgumentException("Non primitive array.");
        }

        int len = Array.getLength(arr);
        // Capacity is a guess of five characters per element, and the buffer still grows as
        // needed.
        StringBuffer strBuffer = new StringBuffer(len * 5);
        strBuffer.append(BEGIN_ARRAY);
        if (len > 0) {
            int i = 0;
            while (true) {
                Object obj = Array.get(arr, i);
                // Each element is boxed by Array.get, so a char array gives Character values and
                // they are escaped like strings.
                strBuffer.append(coreObjectToString(obj));
                if (++i == len) {
                    break;
                }
                strBuffer.append(VALUE_DELIMITER);
            }
        }
        strBuffer.append(END_ARRAY);

        return strBuffer.toString();
    }

    /**
     * Converts a given dictionary into its string representation.
     *
     * @param dict the dictionary to be converted.
     *
     * @return a string representation of the given dictionary.
     */
    public static String dictionaryToString(Dictionary<?, ?> dict) {
        int dict_size = dict.size();
        StringBuffer strBuffer = new StringBuffer(dict_size * 50);

        strBuffer.append(BEGIN_DICTIONARY);

        if (dict_size > 0) {
            int i = 0;
            Enumeration<?> enumeration = dict.keys();
            Object key;
            while (enumeration.hasMoreElements()) {
                key = enumeration.nextElement();
                // Only String keys are allowed. The dictionary is written as key,value pairs in
                // the order its keys are enumerated.
                if (!(key instanceof String)) {
                    throw new IllegalArgumentException(NLS.fmt(Messages.NON_STRING_KEY, key));
                }

                strBuffer.append(Convertor.code(key.toString()));
                strBuffer.append(VALUE_DELIMITER);
                // A null value throws in coreObjectToString.
                strBuffer.append(coreObjectToString(dict.get(key)));

                if (++i == dict_size) {
                    break;
                }
                strBuffer.append(VALUE_DELIMITER);
            }
        }
        strBuffer.append(END_DICTIONARY);

        return strBuffer.toString();
    }

    /**
     * Converts a given List into its string representation.
     *
     * @return a string representation of the given List.
     */
    public static String listToString(List<?> v) {
        int size = v.size();

        StringBuffer strBuffer = new StringBuffer(size * 20);
        strBuffer.append(BEGIN_LIST);
        if (size > 0) {
            Class prev_class = null;
            Object member;

            int i = 0;
            while (true) {
                member = v.get(i);
                strBuffer.append(coreObjectToString(member));

                // All members must share one exact class. Subclasses count as different types, and
                // a null member throws.
                if (prev_class == null) {
                    prev_class = member.getClass();
                } else if (!prev_class.equals(member.getClass())) {
                    throw new IllegalArgumentException("Vector must contain objects of the same type.");
                }

                if (++i == size) {
                    break;
                }
                strBuffer.append(VALUE_DELIMITER);
            }
        }
        strBuffer.append(END_LIST);

        return strBuffer.toString();
    }

    /**
     * Converts a given core object into its string representation.
     *
     * @param obj the object to be converted.
     *
     * @return a string representation of the given object.
     *
     * @throws IllegalArgumentException when the given object is array, null or not of core
     * type.
     */
    public static String coreObjectToString(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException(Messages.NULL_NOT_ALLOWED);
        }

        if (obj instanceof Number || obj instanceof Boolean ||
                obj instanceof Character || obj instanceof String) {
            // Escaping means a string containing ',' cannot split into two values when it is
            // parsed back.
            return Convertor.code(obj.toString());
        }

        throw new IllegalArgumentException(Messages.NOT_SUPPORTED_TYPE + obj.getClass().getName());
    }

    /**
     * Converts a given string representation into an object.
     *
     * @return an object represented by the given string or a primitive  value when the string is
     * not a container.
     *
     * @throws IllegalArgumentException on related exceptions during conversion.
     */
    public static Object stringToObject(String str) {
        // An empty string is returned as-is rather than parsed.
        if (str.length() == 0) {
            return str;
        }
        switch (str.charAt(0)) {
            case BEGIN_DICTIONARY:
                return stringToDictionary(str);

            case BEGIN_LIST:
                return stringToList(str);

            case BEGIN_ARRAY:
                return stringToArray(str);

        }
        // A plain value comes back as a decoded String and is not converted to a number or
        // boolean.
        return Convertor.decode(str);
    }

    /**
     * @param str the string to be converted
     *
     * @return a string or an array of strings represented by the given string.
     *
     * @throws IllegalArgumentException on related exceptions during conversion.
     */
    public static Object toStringOrArray(String str) {
        if (str.length() == 0) {
            return str;
        }
        char endCHar;
        switch (str.charAt(0)) {
            case BEGIN_DICTIONARY:
                endCHar = END_DICTIONARY;
                break;
            case BEGIN_LIST:
                endCHar = END_LIST;
                break;
            case BEGIN_ARRAY:
                endCHar = END_ARRAY;
                break;
            default:
                return Convertor.decode(str);
        }
        // is a container
        Convertor.checkContainer(str, Messages.MALFORMED_STRING, str.charAt(0), endCHar); // throws
        // Parsing strips only the outer delimiters. Nested containers are rejected by
        // extractValues.
        List<String> v = extractValues(str.substring(1, str.length() - 1));
        return v.toArray(new String[v.size()]);
    }

    /**
     * Splits a given container string representation into an array containing the string
     * representations of its values. The begin/end container characters are not part of the
     * returned values.
     *
     * @param str - the string to be converted
     * @param beginChar - The begin container char.
     *
     * @return an array containing a String representation of each value
     *
     * @throws IllegalArgumentException on related exceptions during splitting.
     */
    public static String[] toArray(String str, char beginChar) {
        char endChar;
        switch (beginChar) {
            case BEGIN_ARRAY:
                endChar = END_ARRAY;
                break;
            case BEGIN_DICTIONARY:
                endChar = END_DICTIONARY;
                break;
            case BEGIN_LIST:
                endChar = END_LIST;
                break;
            default:
                throw new IllegalArgumentException(Messages.NOT_CONTAINER + str);
        }

        String[] array = null;

        Convertor.checkContainer(str, Messages.MALFORMED_STRING, beginChar, endChar); // throws
        List<String> v = extractValues(str.substring(1, str.length() - 1));

        array = v.toArray(new String[v.size()]);
        // A dictionary needs an even count of items, alternating keys and values.
        if (beginChar == BEGIN_DICTIONARY && array.length % 2 == 1) {
            throw new IllegalArgumentException(Messages.NOT_DICTIONARY + str);
        }

        return array;
    }

    /**
     * Converts a given string representation into a List.
     *
     * @param str the string to be converted.
     *
     * @return a List represented by the given string.
     *
     * @throws IllegalArgumentException on related exceptions during conversion.
     */
    public static List<String> stringToList(String str) {
        Convertor.checkContainer(str, Messages.NOT_VECTOR, BEGIN_LIST, END_LIST); // throws

        // parsing string
        return extractValues(str.substring(1, str.length() - 1));
    }

    /**
     * Converts a given string representation into an array.
     *
     * @param str the string to be converted.
     *
     * @return an array represented by the given string.
     *
     * @throws IllegalArgumentException on related exceptions during conversion.
     */
    public static String[] stringToArray(String str) {
        Convertor.checkContainer(str, Messages.NOT_ARRAY, BEGIN_ARRAY, END_ARRAY);
        List<String> v = extractValues(str.substring(1, str.length() - 1));
        return v.toArray(new String[v.size()]);
    }

    /**
     * Converts a given string representation into a Dictionary.
     *
     * @param str the string to be converted.
     *
     * @return a Dictionary object represented by the given string.
     *
     * @throws IllegalArgumentException on related exceptions during conversion.
     */
    public static Dictionary<String, String> stringToDictionary(String str) {
        Convertor.checkContainer(str, Messages.NOT_DICTIONARY, BEGIN_DICTIONARY, END_DICTIONARY);

        // parsing string
        List<String> v = extractValues(str.substring(1, str.length() - 1));

        int size = v.size();

        // For example, <a,1,b,2> gives {a=1, b=2}, while <a,1,b> throws. A duplicate key keeps its
        // last value.
        if (size % 2 != 0) {
            throw new IllegalArgumentException(Messages.NOT_DICTIONARY + str);
        }
        Dictionary<String, String> result = new Hashtable<String, String>();

        // i is advanced twice per pass, once in the loop header and once in the call, to read the
        // key and then its value.
        for (int i = 0; i < size; i++) {
            result.put(v.get(i), v.get(++i));
        }
        return result;
    }

    /**
     * Transforms the characters ", \ < [ {" with the following escape sequences
     * "\, \\ \< \[ \{" respectively
     *
     * @param str the string to be coded.
     *
     * @return a coded given string.
     */
    protected static String code(String str) {
        int len = str.length();
        StringBuffer strBuffer = new StringBuffer(len + 5);
        char c;

        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            switch (c) {
                // These cases fall through on purpose: each special character gets a backslash and
                // then the character itself. The closing delimiters '}', ']' and '>' are not
                // escaped.
                case VALUE_DELIMITER:
                case BEGIN_DICTIONARY:
                case BEGIN_ARRAY:
                case BEGIN_LIST:

                case ESCAPE_CHARACTER:
                    strBuffer.append(ESCAPE_CHARACTER);
                default:
                    strBuffer.append(c);
            }
        }
        return strBuffer.toString();
    }

    /**
     * Transforms the <i>escape sequences</i> with their corresponding <i>character</i>.
     *
     * @return a decoded given string.
     */
    protected static String decode(String str) {
        int len = str.length();
        StringBuffer strBuffer = new StringBuffer(len);
        char c;
        boolean prevIsEscape = false;

        for (int i = 0; i < len; i++) {
            c = str.charAt(i);
            if (c == ESCAPE_CHARACTER) {
                // Pairs of backslashes collapse to one. For example, "a\\\\b" becomes "a\\b", and
                // "\,x" becomes ",x".
                prevIsEscape = !prevIsEscape;
                if (prevIsEscape) { // it is an escape sequence => no append
                    continue;
                }
            }
            prevIsEscape = false;
            strBuffer.append(c);
        }
        return strBuffer.toString();
    }

    /**
     * Checks whether the specified string represent a container.
     *
     * @throws IllegalArgumentException if the provided <code>str</code> is not representing a
     * container.
     */
    protected static void checkContainer(String str, String errMsg, char beginChar, char endChar) {
        int len = str.length();
        // Checks only the first and last characters. It does not check balance inside.
        if (len < 2 || str.charAt(0) != beginChar || str.charAt(len - 1) != endChar) {
            throw new IllegalArgumentException(errMsg + str);
        }
    }

    /**
     * Extracts the contents of the container passed as a String without the first and last
     * character.
     */
    private static List<String> extractValues(String str) {
        List<String> v = new ArrayList<String>();
        // An empty body gives an empty list, so {} yields no elements. A body made only of ","
        // yields two empty strings.
        if (str.length() == 0) {
            return v;
        }

        // The final true makes the delimiters come back as one-character tokens, so escapes and
        // separators can be seen.
        StringTokenizer t = new StringTokenizer(str, new String(
                new char[]{Convertor.ESCAPE_CHARACTER, Convertor.BEGIN_ARRAY
                , Convertor.BEGIN_DICTIONARY, Convertor.BEGIN_LIST, Convertor.VALUE_DELIMITER
        }), true);
        boolean prevIsEscape = false;
        String token;
        StringBuffer buffer = new StringBuffer();
        char ch;

        while (t.hasMoreTokens()) {
            token = t.nextToken();
            if (token.length() == 1) {
                ch = token.charAt(0);
                switch (ch) {
                    case '\\':
                        if (prevIsEscape) { // a duplicate excape => with no change
                            buffer.append(ch);
                        }
                        prevIsEscape = !prevIsEscape;
                        break;
                    case '[':
                    case '{':
                    case '<':
                    case ',':
                        if (prevIsEscape) { // an escaped special character is taken literally
                            buffer.append(ch);
                            prevIsEscape = false;
                        } else if (ch == ',') {
                            v.add(buffer.toString());
                            buffer.setLength(0);
                            buffer.ensureCapacity(16); // selected default to avoid reallocation
                        } else {
                            // An unescaped opening character means a nested container, which is
                            // not supported.
                            throw new IllegalArgumentException(Messages.BAD_FORMAT + str);
                        }
                        break;
                    default:
                        if (prevIsEscape) {
                            // Only the special characters may follow a backslash. Anything else is
                            // a format error.
                            throw new IllegalArgumentException(Messages.BAD_FORMAT + str);
                        }
                        buffer.append(token);
                }
            } else { // just arbitrary char seq
                if (prevIsEscape) {
                    throw new IllegalArgumentException(Messages.BAD_FORMAT + str);
                }
                buffer.append(token);
            }
        }

        // A trailing lone backslash is invalid.
        if (prevIsEscape) {
            throw new IllegalArgumentException(Messages.BAD_FORMAT + str);
        }

        // The text after the last comma is always added, so "a," yields ["a", ""].
        v.add(buffer.toString());
        return v;
    }
}
