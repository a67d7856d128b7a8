/*
 * Holds fixed English texts that Convertor puts at the front of its IllegalArgumentException
 * messages, mostly followed directly by the bad string or class name; NON_STRING_KEY is formatted
 * with the offending key through NLS.fmt instead.
 */
package org.welnetra.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;

public final class Messages extends NLS {
    public static final String BUNDLE_NAME = "org.welnetra.services.metatype.messages";
    public static final String LOCALE = "";
    /**
     * coreObjectToString throws with this on any null value, such as a null Vector element or
     * Dictionary value.
     */
    public static final String NULL_NOT_ALLOWED = "Null not allowed.";
    /**
     * extractValues adds the inner container text after this, e.g. "Bad format: a{b" for an
     * unescaped brace.
     */
    public static final String BAD_FORMAT = "Bad format: ";
    public static final String NOT_SUPPORTED_TYPE = "Not supported type ";
    public static final String MISSING_CHARACTER = "Missing character ";
    public static final String NO_PRIMITIVE_ARRAY = "Non primitive array.";
    public static final String VALUE_NOT_FIT_TYPE = "Value: {0} does not fit its type!";
    public static final String UNSUPPORTED_TYPE_1 = "Unsupported type: ";
    public static final String NOT_CONTAINER = "Not a container: ";
    public static final String NON_STRING_KEY = "Non String key";
    public static final String NOT_VECTOR = "Not a Vector:";
    public static final String WRONG_ARRAY_LENGTH = "Wrong array length.";
    public static final String NOT_DICTIONARY = "Not a Dictionary: ";
    public static final String NOT_ARRAY = "Not an Array: ";
    public static final String NOT_VECTNOT_ARRAY = "Not an Array: ";
    public static final String OBJECT_LONGER_THAN = "Object length longer than ";
    public static final String VECTOR_MUST_CONTAIN_OBJECTS_SAME_TYPE = "Vector must contain objects of the same type.";
    public static final String MALFORMED_STRING = "Malformed string: ";
    /**
     * objectToString uses this for arrays of other component types, while coreObjectToString uses
     * NOT_SUPPORTED_TYPE.
     */
    public static final String UNSUPPORTED_TYPE = "Unsupported type ";

    /**
     * Prohibit creation of instances.
     */
    private Messages() {
    }
}
