/*
 * Converts the common Java value types (String, boxed primitives, their arrays and Map) to and
 * from two forms: text through toString and parse, and binary through readObject and writeObject.
 * Two tables drive it. objectClassess maps a class to its type name, and objectTypes maps that
 * name to a one-byte code that each method switches on. getConfigTypeName gives the name a writer
 * records, and the reader passes that same name back, so the name, not the code, links a written
 * value to its reader. Array reads grow their buffer gradually, so a count read from the stream
 * does not decide the first allocation.
 */
package com.zalnoren.mbs.impl.services.configtree;

import com.zalnoren.mbs.services.configtree.ObjectFactory;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Common type configuration objects factory.
 */
public class CommonObjectFactory
    implements ObjectFactory {
    
    /**
     * Internal codes used only to choose a switch branch; this class never writes them to the
     * output, where the type name stands instead.
     */
    static final byte STRING_PROPERTY_TYPE = 0x01;
    static final byte INT_PROPERTY_TYPE = 0x02;
    static final byte BYTE_PROPERTY_TYPE = 0x03;
    static final byte BOOLEAN_PROPERTY_TYPE = 0x04;
    static final byte LONG_PROPERTY_TYPE = 0x05;
    static final byte DOUBLE_PROPERTY_TYPE = 0x06;
    static final byte FLOAT_PROPERTY_TYPE = 0x07;
    static final byte BYTE_ARRAY_PROPERTY_TYPE = 0x08;
    static final byte STRING_ARRAY_PROPERTY_TYPE = 0x09;
    static final byte SHORT_PROPERTY_TYPE = 0x0A;
    static final byte CHAR_PROPERTY_TYPE = 0x0B;
    static final byte INT_ARRAY_PROPERTY_TYPE = 0x0C;
    static final byte CHAR_ARRAY_PROPERTY_TYPE = 0x0D;
    static final byte BOOLEAN_ARRAY_PROPERTY_TYPE = 0x0E;
    static final byte LONG_ARRAY_PROPERTY_TYPE = 0x0F;
    static final byte SHORT_ARRAY_PROPERTY_TYPE = 0x10;
    static final byte FLOAT_ARRAY_PROPERTY_TYPE = 0x11;
    static final byte DOUBLE_ARRAY_PROPERTY_TYPE = 0x12;
    static final byte MAP_PROPERTY_TYPE = 0x13;
    
    /**
     * Largest array allocated before any element has been read; bigger arrays are grown as the
     * data actually arrives.
     */
    private static final int INITIAL_ARRAY_CAPACITY = 1024;
    
    /**
     * Exact-class lookup: a subclass of a listed class finds no entry here. Map implementations
     * are the exception, because the type-name methods catch them with instanceof or
     * isAssignableFrom first.
     */
    private final Map objectClassess = new HashMap();
    
    
    /**
     * Type name to code; its keys are the supported type names, nineteen in all.
     */
    private final Map objectTypes;
    
    public CommonObjectFactory() {
        objectClassess.put(String.class, "string");
        objectClassess.put(Integer.class, "int");
        objectClassess.put(Character.class, "char");
        objectClassess.put(Byte.class, "byte");
        objectClassess.put(Boolean.class, "boolean");
        objectClassess.put(Long.class, "long");
        objectClassess.put(Short.class, "short");
        objectClassess.put(Double.class, "double");
        objectClassess.put(Float.class, "float");
        objectClassess.put(byte[].class, "byte[]");
        objectClassess.put(String[].class, "string[]");
        objectClassess.put(int[].class, "int[]");
        objectClassess.put(char[].class, "char[]");
        objectClassess.put(boolean[].class, "boolean[]");
        objectClassess.put(long[].class, "long[]");
        objectClassess.put(short[].class, "short[]");
        objectClassess.put(float[].class, "float[]");
        objectClassess.put(double[].class, "double[]");
        // Map.class is an interface, so no value's getClass equals it; Map values reach the map
        // name only through the explicit checks in getTypeName and getConfigTypeName.
        objectClassess.put(Map.class, "map");
        
        objectTypes = new HashMap();
        objectTypes.put("string", new Byte(STRING_PROPERTY_TYPE));
        objectTypes.put("int", new Byte(INT_PROPERTY_TYPE));
        objectTypes.put("char", new Byte(CHAR_PROPERTY_TYPE));
        objectTypes.put("byte", new Byte(BYTE_PROPERTY_TYPE));
        objectTypes.put("boolean", new Byte(BOOLEAN_PROPERTY_TYPE));
        objectTypes.put("long", new Byte(LONG_PROPERTY_TYPE));
        objectTypes.put("short", new Byte(SHORT_PROPERTY_TYPE));
        objectTypes.put("double", new Byte(DOUBLE_PROPERTY_TYPE));
        objectTypes.put("float", new Byte(FLOAT_PROPERTY_TYPE));
        objectTypes.put("byte[]", new Byte(BYTE_ARRAY_PROPERTY_TYPE));
        objectTypes.put("string[]", new Byte(STRING_ARRAY_PROPERTY_TYPE));
        objectTypes.put("int[]", new Byte(INT_ARRAY_PROPERTY_TYPE));
        objectTypes.put("char[]", new Byte(CHAR_ARRAY_PROPERTY_TYPE));
        objectTypes.put("boolean[]", new Byte(BOOLEAN_ARRAY_PROPERTY_TYPE));
        objectTypes.put("long[]", new Byte(LONG_ARRAY_PROPERTY_TYPE));
        objectTypes.put("short[]", new Byte(SHORT_ARRAY_PROPERTY_TYPE));
        objectTypes.put("float[]", new Byte(FLOAT_ARRAY_PROPERTY_TYPE));
        objectTypes.put("double[]", new Byte(DOUBLE_ARRAY_PROPERTY_TYPE));
        objectTypes.put("map", new Byte(MAP_PROPERTY_TYPE));
        
        
    }
    
    @Override
    public String[] getSupportedTypes() {
        // Copies the key set of objectTypes, so the order follows HashMap iteration and is not
        // fixed.
        final String[] supported = new String[objectTypes.size()];
        int i=0;
        for(Iterator keys = objectTypes.keySet().iterator();keys.hasNext();) {
            supported[i]=(String)keys.next();
            i++;
        }
        return supported;
    }

    @Override
    public boolean isSupported(String type) {
        // null is accepted because getInternalType treats a null type as string.
        if(type == null) return true;
        return objectTypes.containsKey(type);
    }
    
    /**
     * @param clazz
     * @return string type of the class
     */
    public String getTypeName(Class clazz) {
        // Checked first so that any Map implementation, such as HashMap, yields map; any other
        // class must match exactly, or null is returned.
        if(Map.class.isAssignableFrom(clazz))
            return "map";
        return (String)objectClassess.get(clazz);
    }
    
    @Override
    public String getConfigTypeName(Object o) {
        // o must not be null, since getClass is called on any value that is not a Map.
        if(o instanceof Map) return "map";
        Class clazz = o.getClass();
        return (String)objectClassess.get(clazz);
    }
    
    @Override
    public String toString(Object value, String type) {
        // type must be null or a supported name; see getInternalType.
        final byte typeCode = getInternalType(type);
        switch(typeCode) {
            // byte[] is the only array encoded with toHex; the other arrays go through the
            // XMLUtils.toString overload for their element type.
            case BYTE_ARRAY_PROPERTY_TYPE:
                return encodeByteArray((byte[]) value);
            case STRING_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((String[]) value);
            case INT_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((int[]) value);
            case CHAR_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((char[]) value);
            case BOOLEAN_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((boolean[]) value);
            case LONG_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((long[]) value);
            case SHORT_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((short[]) value);
            case FLOAT_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((float[]) value);
            case DOUBLE_ARRAY_PROPERTY_TYPE:
                return XMLUtils.toString((double[]) value);
            case CHAR_PROPERTY_TYPE:
                return XMLUtils.toString(((Character) value).charValue());
                // Scalars other than char, and maps, fall through to here and use the value's own
                // toString.
                default:
                    return value.toString();
        }
    }
    
    @Override
    public Object parse(String value,  String type) {
        final byte typeCode = getInternalType(type);
        switch(typeCode) {
            case STRING_PROPERTY_TYPE:
                // The text null maps to a null String, so a real string whose content is null
                // cannot be told apart from a missing value.
                return value.equals("null")?null:value;
                
            case INT_PROPERTY_TYPE:
                // decode accepts decimal, 0x or # hex, and leading-zero octal: "0x1F" gives 31 and
                // "010" gives 8, not 10.
                return Integer.decode(value);
                
            case BYTE_PROPERTY_TYPE:
                return new Byte(XMLUtils.parseByte(value));
                
            case BOOLEAN_PROPERTY_TYPE:
                return XMLUtils.parseBoolean(value) ?
                        Boolean.TRUE :
                            Boolean.FALSE;
            case LONG_PROPERTY_TYPE:
                // Same decode rules as the int case, with the range of long.
                return Long.decode(value);
                
            case SHORT_PROPERTY_TYPE: 
                // Same decode rules; a result outside -32768..32767 throws NumberFormatException.
                return Short.decode(value);
                
            case DOUBLE_PROPERTY_TYPE:
                // parseDouble takes standard Java floating-point syntax; for example, "1e3" gives
                // 1000.0.
                return new Double(Double.parseDouble(value));
                
            case FLOAT_PROPERTY_TYPE:
                return new Float(Float.parseFloat(value));
                
            case BYTE_ARRAY_PROPERTY_TYPE:
                // Goes through decodeByteArray, that is parseArray and then parseByte on each
                // piece.
                return decodeByteArray(value);
                
            case STRING_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseArray(value);
                
            case INT_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseIntArray(value);
                
            case CHAR_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseCharArray(value);
                
            case BOOLEAN_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseBooleanArray(value);
                
            case LONG_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseLongArray(value);
                
            case SHORT_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseShortArray(value);
                
            case FLOAT_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseFloatArray(value);
                
            case DOUBLE_ARRAY_PROPERTY_TYPE:
                return XMLUtils.parseDoubleArray(value);
                
            case CHAR_PROPERTY_TYPE:
                return new Character(XMLUtils.parseChar(value));
            case MAP_PROPERTY_TYPE:
                // Maps have no text form here, so parsing one is refused.
                throw new IllegalArgumentException("Invalid attribute: value");
                default:
                    throw new IllegalArgumentException("Unsupported object type: " + type);
        }
    }
    
    @Override
    public Object readObject(String objectType, DataInput in) throws IOException {
        // The name written before the value by BinUtils.writeObject selects the case, and each
        // case reads exactly what the matching writeObject case writes.
        final byte type = getInternalType(objectType);
        switch(type) {
            case STRING_PROPERTY_TYPE: {
                String result = in.readUTF();
                // Mirrors null values being written as the text null.
                return result.equals("null")?null:result;
            }
            case INT_PROPERTY_TYPE:
                return new Integer(in.readInt());
            case BYTE_PROPERTY_TYPE: 
                return new Byte(in.readByte());
            case BOOLEAN_PROPERTY_TYPE: 
                return in.readBoolean() ?
                        Boolean.TRUE :
                            Boolean.FALSE;
            case LONG_PROPERTY_TYPE:
                return new Long(in.readLong());
            case SHORT_PROPERTY_TYPE: 
                return new Short(in.readShort());
            case DOUBLE_PROPERTY_TYPE:
                return new Double(in.readDouble());
            case FLOAT_PROPERTY_TYPE:
                return new Float(in.readFloat());
            case CHAR_PROPERTY_TYPE:
                return new Character(in.readChar());
            case BYTE_ARRAY_PROPERTY_TYPE:{
                // readSize rejects negative counts with an IOException; a count of zero yields an
                // empty array and skips the loop.
                int size = readSize(in);
                // Starts at INITIAL_ARRAY_CAPACITY at most, so a corrupt count cannot allocate a
                // large array before the bytes exist; a stream that ends early makes readFully
                // throw EOFException.
                byte[] value = new byte[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                int read = 0;
                // Each pass fills the rest of the current buffer and then grows it. For size 2500:
                // read 1024 bytes, grow to 2048 and read 1024 more, then grow to 2500 and read the
                // last 452.
                while (read < size) {
                    if (read == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    in.readFully(value, read, value.length - read);
                    read = value.length;
                }
                return value;
            }
            case MAP_PROPERTY_TYPE: {
                // This count is not checked by readSize; a negative value reads no entries and
                // returns an empty map.
                int size = in.readInt();
                Map value = new HashMap();
                for (int i = 0; i < size; i++) {
                    String key = in.readUTF();
                    String currentType = in.readUTF();
                    // Entries are read by this factory, not by BinUtils, so every entry type must
                    // be one of its own names; a nested map recurses here.
                    Object currentValue = readObject(currentType, in);
                    value.put(key, currentValue);
                }
                return value;
            }
            case STRING_ARRAY_PROPERTY_TYPE:{
                int size = readSize(in);
                // Same growth as the other arrays: for size 3000 the buffer starts at 1024,
                // becomes 2048 at index 1024, then min(3000, 4096) = 3000 at index 2048.
                String[] value = new String[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    String current = in.readUTF();
                    // Elements stored as the text null come back as null, matching the write side.
                    value[i] = current.equals("null")?null:current;
                }
                return value;
            }
            case INT_ARRAY_PROPERTY_TYPE: {
                int size = readSize(in);
                // Same bounded growth as the string array; each element is four bytes from
                // readInt.
                int[] value = new int[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readInt();
                }
                return value;
            }
            case CHAR_ARRAY_PROPERTY_TYPE: {
                int size = readSize(in);
                // Each element is two bytes from readChar, matching writeChar on the write side.
                char[] value = new char[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readChar();
                }
                return value;
            }
            case BOOLEAN_ARRAY_PROPERTY_TYPE: {
                int size = readSize(in);
                // Each element is one byte from readBoolean.
                boolean[] value = new boolean[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readBoolean();
                }
                return value;
            }
            case LONG_ARRAY_PROPERTY_TYPE:{
                int size = readSize(in);
                long[] value = new long[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readLong();
                }
                return value;
            }
            case SHORT_ARRAY_PROPERTY_TYPE: {
                int size = readSize(in);
                short[] value = new short[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readShort();
                }
                return value;
            }
            case FLOAT_ARRAY_PROPERTY_TYPE: {
                int size = readSize(in);
                float[] value = new float[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readFloat();
                }
                return value;
            }
            case DOUBLE_ARRAY_PROPERTY_TYPE: {
                int size = readSize(in);
                double[] value = new double[Math.min(size, INITIAL_ARRAY_CAPACITY)];
                for (int i = 0; i < size; i++) {
                    if (i == value.length) {
                        value = Arrays.copyOf(value, grownLength(value.length, size));
                    }
                    value[i] = in.readDouble();
                }
                return value;
            }
            
            default:
                throw new IOException("Unsupported object type: " + objectType);
        }
    }

    @Override
    public void writeObject(String objectType, Object value, DataOutput out)
    throws IOException {
        // value must have the Java type that objectType names; a mismatch throws
        // ClassCastException in the matching case.
        final byte type = getInternalType(objectType);
        switch(type) {
            case STRING_PROPERTY_TYPE: {
                String typedValue = (String) value;
                // writeUTF throws UTFDataFormatException when the modified UTF-8 form of the
                // string exceeds 65535 bytes.
                out.writeUTF(typedValue);
                break;
            }
            case INT_PROPERTY_TYPE: {
                int typedValue = ((Integer) value).intValue();
                out.writeInt(typedValue);
                break;
            }
            case BYTE_PROPERTY_TYPE: {
                byte typedValue = ((Byte) value).byteValue();
                out.writeByte(typedValue);
                break;
            }
            case BOOLEAN_PROPERTY_TYPE: {
                boolean typedValue = ((Boolean) value).booleanValue();
                out.writeBoolean(typedValue);
                break;
            }
            case LONG_PROPERTY_TYPE: {
                long typedValue = ((Long) value).longValue();
                out.writeLong(typedValue);
                break;
            }
            case SHORT_PROPERTY_TYPE: {
                short typedValue = ((Short) value).shortValue();
                out.writeShort(typedValue);
                break;
            }
            case DOUBLE_PROPERTY_TYPE: {
                double typedValue = ((Double) value).doubleValue();
                out.writeDouble(typedValue);
                break;
            }
            case FLOAT_PROPERTY_TYPE:{
                float typedValue = ((Float) value).floatValue();
                out.writeFloat(typedValue);
                break;
            }
            case CHAR_PROPERTY_TYPE:
                // writeChar writes the low 16 bits as two bytes, which readChar reads back.
                int chValue = ((Character) value).charValue();
                out.writeChar(chValue);
                break;
            case BYTE_ARRAY_PROPERTY_TYPE: {
                byte[] typedValue = (byte[]) value;
                // A length prefix followed by the raw bytes, the layout that the byte-array read
                // case fills with readFully.
                out.writeInt(typedValue.length);
                out.write(typedValue);
                break;
            }
            case MAP_PROPERTY_TYPE: {
                Map typedValue = (Map) value;
                // The entry count comes first, then for each entry the key, followed by the type
                // name and value that BinUtils.writeObject emits; this is the key, type, value
                // order the map read case expects.
                out.writeInt(typedValue.size());
                for (Iterator it = typedValue.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry e = (Map.Entry) it.next();
                    String key = (String) e.getKey();
                    value = e.getValue();
                    out.writeUTF(key);
                    if (value == null) {
                        // BinUtils.writeObject needs a non-null value to find a factory, so null
                        // becomes the text NULL and is written as a string.
                        value = BinUtils.NULL;
                    }
                    BinUtils.writeObject(value, out);
                }
                break;
            }
            case STRING_ARRAY_PROPERTY_TYPE: {
                String[] typedValue = (String[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    // null elements become the text null, and readObject turns them back into
                    // null.
                    out.writeUTF(typedValue[i] != null ?
                            typedValue[i] :"null");
                }
                break;
            }
            case INT_ARRAY_PROPERTY_TYPE: {
                int[] typedValue = (int[]) value;
                // Each primitive array is a four-byte length followed by its elements in order.
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeInt(typedValue[i]);
                }
                break;
            }
            case CHAR_ARRAY_PROPERTY_TYPE: {
                char[] typedValue = (char[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeChar(typedValue[i]);
                }
                break;
            }
            case BOOLEAN_ARRAY_PROPERTY_TYPE: {
                boolean[] typedValue = (boolean[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeBoolean(
                            typedValue[i]);
                }
                break;
            }
            case LONG_ARRAY_PROPERTY_TYPE: {
                long[] typedValue = (long[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeLong(typedValue[i]);
                }
                break;
            }
            case SHORT_ARRAY_PROPERTY_TYPE: {
                short[] typedValue = (short[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeShort(typedValue[i]);
                }
                break;
            }
            case FLOAT_ARRAY_PROPERTY_TYPE: {
                float[] typedValue = (float[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeFloat(typedValue[i]);
                }
                break;
            }
            case DOUBLE_ARRAY_PROPERTY_TYPE: {
                double[] typedValue = (double[]) value;
                out.writeInt(typedValue.length);
                for (int i = 0; i < typedValue.length; i++) {
                    out.writeDouble(typedValue[i]);
                }
                break;
            }
            default:
                throw new IOException("Unsupported object type: " + objectType);
        }
    }
    
    /**
     * Shared by the array read cases, so a negative count from corrupt data is reported as an
     * IOException before any allocation.
     */
    private static int readSize(DataInput in) throws IOException {
        int size = in.readInt();
        if (size < 0) {
            throw new IOException("Invalid array size: " + size);
        }
        return size;
    }
    
    private static int grownLength(int length, int size) {
        // Doubles the capacity but never goes past size. The product is taken as long so that a
        // length above 2^30 cannot overflow int before the min: a length of 1,500,000,000 gives
        // 3,000,000,000, and the min with size keeps the result in range.
        return (int) Math.min((long) size, length * 2L);
    }
    
    private byte getInternalType(String objectType) {
        // A null type is read and written as a string, consistent with isSupported accepting null.
        if(objectType == null) {
            return STRING_PROPERTY_TYPE;
        }
        // An unknown name gets null from the map, and the unboxing throws NullPointerException;
        // BinUtils.readObject checks isSupported before it reaches here.
        return ((Byte)objectTypes.get(objectType)).byteValue();
    }
    
    public static String encodeByteArray(byte[] array) {
        // Text form used by toString for byte arrays; decodeByteArray is the path parse takes back
        // to bytes.
        return XMLUtils.toHex(array);
    }
    
    public static byte[] decodeByteArray(String bytestr) {
        // Splits the text with XMLUtils.parseArray and converts each piece with parseByte through
        // initByteArray.
        String[] str = XMLUtils.parseArray(bytestr);
        return initByteArray(str);
    }
    
    
    public static byte[] initByteArray(String[] str) {
        // One byte per string, in order; an empty input array gives an empty byte array.
        byte[] bytearray = new byte[str.length];
        for (int i = 0; i < str.length; i++) {
            bytearray[i] = XMLUtils.parseByte(str[i]);
        }
        return bytearray;
    }
    
    
}
