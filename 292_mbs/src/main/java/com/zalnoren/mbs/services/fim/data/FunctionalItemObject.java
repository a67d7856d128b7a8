package com.zalnoren.mbs.services.fim.data;

import com.zalnoren.mbs.impl.services.fim.util.TypeConverterBase;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata.Type;
import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a value of a type. The type is specified according to the corresponding type metadata
 * specifications.
 */
@Version("1.0.0")
public final class FunctionalItemObject<T> {
    
    /**
     * Constant represents a boolean true reference value.
     */
    public static final FunctionalItemObject<Boolean> TRUE =
        new FunctionalItemObject<Boolean>(Boolean.TRUE, Type.GENERIC, Boolean.class);
    
    /**
     * Constant represents a boolean false reference value.
     */
    public static final FunctionalItemObject<Boolean> FALSE =
        new FunctionalItemObject<Boolean>(Boolean.FALSE, Type.GENERIC, Boolean.class);
    
    // Converts arbitrary values to primary functional item objects.
    private static final TypeConverterBase converter = new TypeConverterBase();
    
    /**
     * The object value.
     */
    private T value;
    
    /**
     * A JSON string representation of the value. It is null when the value is null.
     */
    private String jsonStringValue;

    /**
     * The value metadata type.
     */
    private Type type;

    /**
     * The friendly names of the value classes.
     */
    private List<String> classes;

    /**
     * The primary method for validated creation of a boolean FunctionalItemObject value.
     * @param value the boolean value.
     * @return a true or false FunctionalItemObject object.
     */
    public static FunctionalItemObject<Boolean> valueOf(boolean value) {
        // Boolean values always reuse the shared TRUE and FALSE constants, so no new objects are
        // created.
        return value ? TRUE : FALSE;
    }
    
    /**
     * The primary method for validated creation of a char FunctionalItemObject value.
     * @param value the char value.
     * @return a validated FunctionalItemObject for the char value.
     */
    public static FunctionalItemObject<Character> valueOf(char value) {
        return new FunctionalItemObject<Character>(Character.valueOf(value), Type.GENERIC, Character.class);
    }
    
    /**
     * The primary method for validated creation of a String FunctionalItemObject value.
     * @param value the String value.
     * @return a validated FunctionalItemObject for the String value.
     */
    public static FunctionalItemObject<String> valueOf(String value) {
        return new FunctionalItemObject<String>(value, Type.GENERIC, String.class);
    }
    
    /**
     * The primary method for validated creation of a byte FunctionalItemObject value.
     * @param value the byte value.
     * @return a validated FunctionalItemObject for the byte value.
     */
    public static FunctionalItemObject<Byte> valueOf(byte value) {
        return new FunctionalItemObject<Byte>(
            Byte.valueOf(value), 
            Type.NUMERIC, 
            Byte.class
        );
    }
    
    /**
     * The primary method for validated creation of a short FunctionalItemObject value.
     * @param value the short value.
     * @return a validated FunctionalItemObject for the short value.
     */
    public static FunctionalItemObject<Short> valueOf(short value) {
        return new FunctionalItemObject<Short>(
            Short.valueOf(value), 
            Type.NUMERIC, 
            Short.class
        );
    }
    
    /**
     * The primary method for validated creation of a int FunctionalItemObject value.
     * @param value the int value.
     * @return a validated FunctionalItemObject for the int value.
     */
    public static FunctionalItemObject<Integer> valueOf(int value) {
        return new FunctionalItemObject<Integer>(
            Integer.valueOf(value), 
            Type.NUMERIC, 
            Integer.class
        );
    }
    
    /**
     * The primary method for validated creation of a long FunctionalItemObject value.
     * @param value the long value.
     * @return a validated FunctionalItemObject for the long value.
     */
    public static FunctionalItemObject<Long> valueOf(long value) {
        return new FunctionalItemObject<Long>(
            Long.valueOf(value), 
            Type.NUMERIC, 
            Long.class
        );
    }
    
    /**
     * The primary method for validated creation of a float FunctionalItemObject value.
     * @param value the float value.
     * @return a validated FunctionalItemObject for the float value.
     */
    public static FunctionalItemObject<Float> valueOf(float value) {
        return new FunctionalItemObject<Float>(
            Float.valueOf(value), 
            Type.NUMERIC, 
            Float.class
        );
    }
    
    /**
     * The primary method for validated creation of a double FunctionalItemObject value.
     * @param value the double value.
     * @return a validated FunctionalItemObject for the double value.
     */
    public static FunctionalItemObject<Double> valueOf(double value) {
        return new FunctionalItemObject<Double>(
            Double.valueOf(value), 
            Type.NUMERIC, 
            Double.class
        );
    }
    
    /**
     * Creates a FunctionalItemObject for the specified value through the type converter.
     * @param value the value to be converted.
     * @return the newly created functional item object.
     */
    public static <T> FunctionalItemObject<T> valueOf(T value) {
        // Generic values go through the shared type converter, which decides the metadata type and
        // classes.
        return converter.toPrimaryFunctionalItemObject(value);
    }
    
    /**
     * Specific method for a FunctionalItemObject creation of a primary value.
     * @param value the value to be converted.
     * @return the newly created functional item object.
     */
    public static <T> FunctionalItemObject<T> valueOfPrimary(Object value) {
        return converter.toPrimaryFunctionalItemObject(value);
    }
    
    /**
     * Creates a FunctionalItemObject for the specified class.
     * @param value the value to be assigned.
     * @param type the value type.
     * @param clazz the value class.
     */
    private FunctionalItemObject(T value, Type type, Class<?> clazz) {
        // The private constructor skips type and class validation, so only the factory methods
        // above may use it; the value's toString serves as its JSON string.
        init(
            value, 
            value == null ? null : value.toString(), 
            type, 
            Collections.singletonList(MetadataUtil.getClassFriendlyName(clazz))
        );
    }
    
    /**
     * Creates a functional item object for the specified type and classes.
     * @param value the item value.
     * @param jsonValue the item JSON string value if any.
     * @param type the value type.
     * @param classes the non-empty value specific classes. The last class must comply to the type
     * parameter.
     */
    public FunctionalItemObject(T value, String jsonValue, Type type, Class<?> ... classes) {
        // Type and classes are validated before any field is set, so an invalid argument leaves no
        // partly built object.
        validateType(type);
        validateTypeClasses(type, classes);
        init(value, jsonValue, type, MetadataUtil.getClassesFriendlyNames(classes));
    }
    
    /**
     * Creates a functional item object for the specified type and classes List.
     * @param value the item value.
     * @param jsonValue the item JSON string value if any.
     * @param type the value type.
     * @param classes the non-empty value class names.
     */
    public FunctionalItemObject(T value, String jsonValue, Type type, List<String> classes) {
        validateType(type);
        // Unlike the varargs form, class names given as strings are only checked for presence, not
        // against the type.
        if (classes == null || classes.isEmpty()) {
            throw new IllegalArgumentException("The value class is not specified");
        }
        init(value, jsonValue, type, classes);
    }

    /**
     * Sets the FunctionalItemObject object properties to their values.
     */
    private void init(T value, String jsonValue, Type type, List<String> classes) {
        this.value = value;
        // Do not set the json value for null values.
        this.jsonStringValue = value == null ? null : jsonValue;
        this.type = type;
        this.classes = classes;
    }
    
    /**
     * @return the functional item specific JSON string representation of the value.
     */
    @Description("JSON string representation of the value.")
    public String getJsonStringValue() {
        return jsonStringValue;
    }
    
    /**
     * @return the functional item object value classes as a list with their friendly names.
     */
    @Description("The list with value fully qualified class names as defined in the metadata.")
    public List<String> getClasses() {
        return classes;
    }
    
    /**
     * @return the functional item object value type.
     */
    @Description("Value metadata type.")
    public Type getType() {
        return type;
    }

    /**
     * Returns the object value.
     * @return object value (null if it has no value specified).
     */
    public T value() {
        return value;
    }

    /**
     * Returns a boolean representation of the object value. If the object is not of Boolean type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public boolean booleanValue() {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        throw new ClassCastException("The object is not a boolean value");
    }
    
    /**
     * Returns a char representation of the object value. If the object is not of Character type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public char charValue() {
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        throw new ClassCastException("The object is not a character value");
    }
    
    /**
     * Returns a String representation of the object value. If the object is not of String type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public String stringValue() {
        if (value instanceof String) {
            return (String) value;
        }
        throw new ClassCastException("The object is not a String value");
    }
    
    /**
     * Returns a byte representation of the object value. If the object is not of Byte type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public byte byteValue() {
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        throw new ClassCastException("The object is not a byte value");
    }
    
    /**
     * Returns a short representation of the object value. If the object is not of Short type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public short shortValue() {
        if (value instanceof Short) {
            return ((Short) value).shortValue();
        }
        throw new ClassCastException("The object is not a short value");
    }
    
    /**
     * Returns an integer representation of the object value. If the object is not of Integer type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public int intValue() {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        throw new ClassCastException("The object is not an integer value");
    }
    
    /**
     * Returns a long representation of the object value. If the object is not of Long type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public long longValue() {
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        throw new ClassCastException("The object is not a long value");
    }
    
    /**
     * Returns a float representation of the object value. If the object is not of Float type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public float floatValue() {
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        throw new ClassCastException("The object is not a float value");
    }
    
    /**
     * Returns a double representation of the object value. If the object is not of Double type
     * a {@link ClassCastException} is thrown.
     * @return the primary value or a ClassCastException.
     */
    public double doubleValue() {
        if (value instanceof Double) {
            return ((Double) value).doubleValue();
        }
        throw new ClassCastException("The object is not a double value");
    }
    
    private static void validateType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("The value type is not specified");
        }
    }
    
    private static void validateTypeClasses(Type type, Class<?> ... classes) {
        if (classes == null || classes.length == 0) {
            throw new IllegalArgumentException ("The value class is not specified");
        }
        // Only the last class is checked against the type; for example {List.class, String.class}
        // with GENERIC validates String.
        Class<?> inner = classes[classes.length - 1];
        if (type == Type.GENERIC) {
            if (! MetadataUtil.isGeneric(inner)) {
                throw new IllegalArgumentException(
                    "The given type classes are not GENERIC type compatible."
                );
            }
        } else if (type == Type.ENUM) {
            // For ENUM the component type of the last class must be an enum, so an enum array
            // class is accepted.
            if (! MetadataUtil.getComponentType(inner).isEnum()) {
                throw new IllegalArgumentException(inner + " type is not a java enum");
            }
        }
    }
    
    // HASH CODE AND EQUALS

    @Override
    public int hashCode() {
        // Hashes only the value, which is consistent with equals since objects with equal values
        // may still differ by type and then simply do not compare equal.
        return value == null ? 0 : Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { 
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof FunctionalItemObject) {
            FunctionalItemObject other = (FunctionalItemObject) obj;
            // Objects with the same value but different metadata types are not equal; the class
            // names take no part in equality.
            if (type != other.type) {
                return false;
            }
            if (value == null) {
                return other.value == null;
            }
            // Uses deep equality so that array and collection values compare by content.
            return TypeUtil.deepEquals(value, other.value);
        }
        return false;
    }
    
    @Override
    public String toString() {
        return "FunctionalItemObject [value=" + value + ", jsonStringValue=" + jsonStringValue
            + ", classes=" + classes + ", type=" + type + ']';
    }
    
}
