package com.zalnoren.mbs.impl.web.console.cu;

import com.zalnoren.util.beans.Introspector;

import java.lang.reflect.Array;
import java.text.FieldPosition;
import java.text.Format;
import java.util.Dictionary;
import java.util.StringTokenizer;
import java.util.Vector;

import org.welnetra.services.metatype.Convertor;
import org.osgi.service.metatype.AttributeDefinition;

/**
 * This class contains common methods used across the plugin.
 */
public class Utils {

    /**
     * Looked up by name so a runtime without java.math leaves these null and the class still
     * loads.
     */
    private static Class BIG_DECIMAL_CLASS;
    private static Class BIG_INTEGER_CLASS;

    static {
        try {
            BIG_INTEGER_CLASS = Class.forName("java.math.BigInteger");
            BIG_DECIMAL_CLASS = Class.forName("java.math.BigDecimal");
        } catch (Throwable t) {
            BIG_DECIMAL_CLASS = null;
            BIG_INTEGER_CLASS = null;
        }
    }

    private static final FieldPosition FIELD_POSITION     = new FieldPosition(0);
    private static final String TOKEN_DELIMETRRS = ",;&[]()<>= \t\n\r";

    // Disable creation of the class
    private Utils() {
    }

    /**
     * Convert setting string value to specific type and cardinality.
     * 
     * @param str
     *            Raw (text) attribute value.
     * @param def
     *            Attribute definition.
     * @return Converted value Object based on the specified type.
     * @throws IllegalArgumentException.
     */
    public static final Object convert(String str, AttributeDefinition def) {
        return convert(str, def.getCardinality(), def.getType());
    }

    /**
     * Cardinality 0 means a single value, negative means a Vector of at most -cardinality values,
     * positive means an array of at most that many.
     */
    public static final Object convert(String str, int cardinality, int type) {
        // type 12 is the dictionary type
        if (type == 12 && cardinality != 0) {
            throw new IllegalArgumentException(
                    "The dictionary type should be with cardinality 0");
        }
        if (cardinality == 0) {
            return convertSingle(str, type);
        }

        // set maximum cardinality
        boolean isList = cardinality < 0;
        if (isList) {
            cardinality = -cardinality;
        }
        Vector v = new Vector(5, 3);
        // Values are split on any delimiter char, so "1, 2;3" gives three tokens and empty pieces
        // are skipped; a null str throws NullPointerException here.
        StringTokenizer st = new StringTokenizer(str, TOKEN_DELIMETRRS);
        while (st.hasMoreTokens()) {
            v.addElement(convertSingle(st.nextToken(), type));

            // Extra tokens past the limit are dropped with a console notice, not an error; for
            // cardinality 2, "1,2,3" keeps 1 and 2.
            if (v.size() == cardinality) {
                if (st.hasMoreTokens()) {
                    System.out.println("[CU2] Too many values.");
                }
                break;
            }
        }
        if (isList) {
            return v;
        }
        // Else - is array
        if (type <= 0 || type >= TYPE_TO_CLASS.length) {
            throw new IllegalArgumentException(
                    "Type is not supported: " + type);
        }
        Object arr = Array.newInstance(TYPE_TO_CLASS[type], v.size());
        // Primitive arrays cannot take copyInto, so elements are set one by one and Array.set
        // unwraps each value.
        if (TYPE_TO_CLASS[type].isPrimitive()) {
            for (int i = 0; i < v.size(); i++) {
                Array.set(arr, i, v.elementAt(i));
            }
        } else {
            v.copyInto((Object[]) arr);
        }
        return arr;
    }

    /**
     * Returns null for an unsupported type code.
     */
    public static Class getJavaClass(int type) {
        Class cls = null;
        if (type > 0 && type < TYPE_TO_CLASS.length) {
            cls = TYPE_TO_CLASS[type];
        } else if (type == 12) {
            cls = Dictionary.class;
        }
        return cls;
    }

    /**
     * Gets string representation of an Object. Arrays and Vectors are printed
     * element by element; any other objects have their toString() called.
     */
    public static final String toString(Object obj) {
        return toString(obj, "; ", null);
    }
    /**
     * Arrays print as {a; b}, Vectors as [a; b]; array bytes print as upper-case hex without
     * padding, so 10 prints as "A".
     */
    public static final String toString(Object obj, String divider, Format format) {
        if (obj == null) {
            return "null";
        }
        if (obj.getClass().isArray()) {
            StringBuffer sb = new StringBuffer();
            sb.append('{');
            for (int i = 0, len = Array.getLength(obj); i < len; i++) {
                Object o = Array.get(obj, i);
                if (format != null) {
                    // FIELD_POSITION is a shared static instance passed to every format call.
                    format.format(o, sb, FIELD_POSITION);
                } else if (o instanceof Byte) {
                    sb.append(Integer.toHexString(((Byte) o).byteValue() & 0xff).toUpperCase());
                } else {
                    sb.append(o);
                }
                if (i != len - 1) {
                    sb.append(divider);
                }
            }
            sb.append('}');
            return sb.toString();

        } else if (obj instanceof Vector) {
            Vector v = (Vector) obj;
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            for (int i = 0, len = v.size(); i < len; i++) {
                Object o = v.elementAt(i);
                if (format != null) {
                    format.format(o, sb, null);
                } else {
                    sb.append(o);
                }
                if (i != len - 1) {
                    sb.append(divider);
                }
            }
            sb.append(']');
            return sb.toString();
        }
        return format != null ? format.format(obj) : obj.toString();
    }

    /***************************************************************************
     * Private methods
     ***************************************************************************/
    private static final Class[] TYPE_TO_CLASS = { null, // Object
            String.class, // String
            long.class, // Long
            int.class, // Integer
            short.class, // Short
            char.class, // Character
            byte.class, // Byte
            double.class, // Double
            float.class, // Float
            BIG_INTEGER_CLASS, // BigInteger
            BIG_DECIMAL_CLASS, // BigDecimal
            boolean.class // Boolean
    };

    /**
     * Converts specific attribute string value to Object based on the type.
     * 
     * @param str
     *            Raw value of the attribute.
     * @param type
     *            Attribute type.
     * @return Object value of the specific type.
     * @throws IllegalArgumentException Unsupported type.
     */
    private static Object convertSingle(String str, int type) {
        // The type code indexes TYPE_TO_CLASS; 12 is the dictionary type and anything else throws
        // IllegalArgumentException.
        Object obj = null;
        if (type > 0 && type < TYPE_TO_CLASS.length) {
            obj = Introspector.convert(str, TYPE_TO_CLASS[type]);
        } else if (type == 12) {
            obj = Convertor.stringToDictionary(str);
        } else {
            throw new IllegalArgumentException(
                    "Type is not supported: " + type);
        }

        return obj;
    }

}
