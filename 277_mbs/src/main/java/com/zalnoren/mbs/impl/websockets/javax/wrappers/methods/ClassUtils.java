/*
 * Holds fixed lists of the eight primitive classes and their boxed counterparts, helpers that join
 * lists into unmodifiable lists, and a conversion from a string to one of those types or to
 * String. The method wrappers use the joined lists as tables of allowed parameter and return
 * types. They call convertStringTo to turn path parameter or text message strings into typed
 * arguments, with any parse failure reported as a DecodeException.
 */
package com.zalnoren.mbs.impl.websockets.javax.wrappers.methods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.websocket.DecodeException;

public class ClassUtils {

    public static final List<Class> PRIMITIVE_TYPES = Arrays.asList(byte.class, short.class, int.class, long.class,
                                                                    float.class, double.class, char.class,
                                                                    boolean.class);

    public static final List<Class> BOXED_TYPES = Arrays.asList(Byte.class, Short.class, Integer.class, Long.class,
                                                                Float.class, Double.class, Character.class,
                                                                Boolean.class);

    /**
     * Static fields initialise in textual order, so this must stay below the two lists it joins.
     */
    public static final List<Class> PRIMITIVE_AND_BOXED_TYPES = allOf(PRIMITIVE_TYPES, BOXED_TYPES);

    /**
     * @return single {@link List} containing the elements of the supplied lists.
     */
    @SuppressWarnings("unchecked")
    public static final <T> List<T> allOf(List<T>... lists) {
        List<T> result = new ArrayList();
        for(List<? extends T> list : lists) {
            result.addAll(list);
        }
        // Elements keep the order of the supplied lists, and the result is read-only so the shared
        // static tables cannot be changed by callers.
        return Collections.unmodifiableList(result);
    }

    /**
     * @return single {@link List} containing the elements of the supplied list and the supplied additional elements
     */
    public static final <T> List<T> allOf(List<T> list, T... elements) {
        // Wraps the extra elements in a list and delegates to the varargs overload; for example,
        // the 16 primitive and boxed classes plus String.class give a 17-element list ending in
        // String.
        return allOf(list, Arrays.asList(elements));
    }

    public static void main(String[] args) {
        for(Method m : byte.class.getMethods()) {
            System.out.println(m);
        }
    }

    /**
     * Primitive and boxed classes share a branch, so int and Integer both yield an Integer, which
     * reflective invocation unboxes for an int parameter.
     */
    public static Object convertStringTo(Class type, String message) throws DecodeException {
        try {
            if (byte.class == type || Byte.class == type) {
                return new Byte(message);
            } else if (short.class == type || Short.class == type) {
                return new Short(message);
            } else if (int.class == type || Integer.class == type) {
                return new Integer(message);
            } else if (long.class == type || Long.class == type) {
                return new Long(message);
            } else if (float.class == type || Float.class == type) {
                return new Float(message);
            } else if (double.class == type || Double.class == type) {
                return new Double(message);
            } else if (char.class == type || Character.class == type) {
                // A character parameter needs exactly one character; "ab" or "" is rejected here
                // and then wrapped below.
                if (message.length() != 1) {
                    throw new IllegalArgumentException("Cannot convert message to " + type
                            + " - it is not a single character!");
                }
                return message.charAt(0);
            } else if (boolean.class == type || Boolean.class == type) {
                // Yields true only for "true" in any letter case; every other string, including
                // null, gives false rather than an error.
                return new Boolean(message);
            } else if (type == String.class) {
                return message;
            }
        } catch (Throwable cause) {
            // Any failure, such as a NumberFormatException for "12a" as int or a null message for
            // a numeric or char type, becomes a DecodeException keeping the cause.
            throw new DecodeException(message, "Unable to decode parameter to " + type, cause);
        }
        // Reached only for a type outside the listed branches, for example ByteBuffer.
        throw new DecodeException(message, "Unsupported parameter type: " + type);
    }
}
