/*
 * Provides static helpers for the reflective command path and keeps no state. methodToString and
 * its helpers render Method signatures for listings, convertTypes turns text arguments into values
 * for Method.invoke, and resultToString formats what comes back. The other methods convert between
 * bytes and hex or text, and map controller and device state numbers to labels.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.commands;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class Utils {

    public static String methodToString(Method m) {
        return methodToString(m, false);
    }
    
    /**
     * Keeps only the text after the last dot: "java.lang.String[]" becomes "String[]", and "int"
     * is unchanged. A single dot at position 0 is kept.
     */
    public static String getCompactClass(String clazz) {
        int pt = clazz.lastIndexOf('.');
        if (pt > 0) {
            return clazz.substring(pt + 1);
        }

        return clazz;
    }
    
    /**
     * value must be non-null, while null entries in candidates simply never match.
     */
    public static boolean contains(String value, String[] candidates) {
        for(String s : candidates) {
            if( value.equals(s) ) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Compact mode drops modifiers and the throws clause and shortens type names. For example,
     * "public int read(java.lang.String) throws java.io.IOException" becomes "int read(String)".
     * Parameters are joined by commas without spaces.
     */
    public static String methodToString(Method m, boolean compact) {
        StringBuilder sb = new StringBuilder();

        int mod = m.getModifiers();
        if(!compact && mod != 0) {
            sb.append( Modifier.toString(mod) + " ");
        }

        String retType = m.getReturnType().getTypeName(); 
        if(compact) {
            retType = getCompactClass(retType);
        }
        sb.append(retType).append(' ');
        
        sb.append(m.getName()).append('(');
        
        printClasses(m.getParameterTypes(), sb, compact);
        sb.append(')');
        
        if(!compact) {
            Class<?>[] exceptions = m.getExceptionTypes();
            if( exceptions.length > 0 ) {
                sb.append(" throws ");
                printClasses(exceptions, sb, false);
            }
        }
        
        return sb.toString();
    }

    private static void printClasses(Class<?>[] classes, StringBuilder sb, boolean compact) {
        if(classes.length > 0) {
            printTypeName(classes[0], sb, compact);
        }
        for(int i = 1; i < classes.length; i++) {
            sb.append(',');
            printTypeName(classes[i], sb, compact);
        }
    }

    private static void printTypeName(Class<?> type, StringBuilder sb, boolean compact) {
        String typeName = type.getTypeName();
        if(compact) {
            typeName = getCompactClass(typeName);
        }
        sb.append(typeName);
    }

    /**
     * Zero parameter types give null whatever params holds. Fewer strings than types throws
     * IllegalArgumentException, and extra strings are ignored.
     */
    public static Object[] convertTypes(Class<?>[] classes, String[] params) {
        if(classes.length == 0) {
            return null;
        }
        
        if( params == null || classes.length > params.length ) {
            throw new IllegalArgumentException("Insufficient number of parameters");
        }
        
        Object[] result = new Object[classes.length];
        for(int i = 0; i < classes.length; i++) {
            Class<?> clazz = classes[i];
            String param = params[i];
            
            result[i] = convertType(clazz, param);
        }
        
        return result;
    }
    
    /**
     * Primitives are parsed through their wrapper types. Only int and long accept a "0x" prefix,
     * so "0x1F" gives 31; with parseInt, "0xFFFFFFFF" exceeds the int range and throws
     * NumberFormatException.
     */
    private static Object convertType(Class<?> clazz, String value) {
        if(clazz.isPrimitive()) {
            if(clazz.equals(Boolean.TYPE)) {
                return Boolean.valueOf(value);
            } else if(clazz.equals(Byte.TYPE)) {
                return new Byte(value).byteValue();
            } else if(clazz.equals(Character.TYPE)) {
                // The text must be exactly one character long; for example, "ab" is rejected.
                if(value.length() != 1) {
                    throw new IllegalArgumentException("Parameter '" + value + "' is not 'char'");
                }
                return new Character( value.charAt(0) );
            } else if(clazz.equals(Short.TYPE)) {
                return new Short(value).shortValue();
            } else if(clazz.equals(Integer.TYPE)) {
                if( value.startsWith("0x") ) {
                    return Integer.parseInt( value.substring(2), 16);
                }
                return new Integer(value).intValue();
            } else if(clazz.equals(Long.TYPE)) {
                if( value.startsWith("0x") ) {
                    return Long.parseLong( value.substring(2), 16);
                }
                return new Long(value).longValue();
            } else if(clazz.equals(Float.TYPE)) {
                return new Float(value).floatValue();
            } else if(clazz.equals(Double.TYPE)) {
                return new Double(value).doubleValue();
            }
        } else {
            if( clazz.isArray() ) {
                // Outer brackets are optional. Elements are split on commas, trimmed and converted
                // by component type, so "[1, 2,0x3]" for int[] gives {1,2,3}. An empty string
                // splits into one empty element, which numeric types fail to parse.
                if(value.startsWith("[") && value.endsWith("]")) {
                    value = value.substring(1, value.length()-1);
                }
                
                if(value.contains("[")) {
                    throw new IllegalArgumentException("Currently does not support multi-dimension arrays!");
                }
                
                String[] values = value.split(",");
                int length = values.length;
                Class<?> componentType = clazz.getComponentType();
                Object arr = Array.newInstance(componentType, length);
                for(int i = 0; i < length; i++) {
                    Object val = convertType(componentType, values[i].trim());
                    Array.set(arr, i, val);
                }
                return arr;
            } else if( Collection.class.isAssignableFrom(clazz) ) {
                throw new IllegalArgumentException("Currently does not support 'Collection'!");
            } else if(Map.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException("Currently does not support 'Map'!");
            }
        }
        
        // Any other type with a public String constructor, such as String or Integer, is built
        // from the text. Any failure falls through to the IllegalArgumentException below.
        Constructor<?> ctor;
        try {
            ctor = clazz.getConstructor(String.class );
            return ctor.newInstance(value);
        } catch (Exception e) {
        }

        throw new IllegalArgumentException("Parameter '" + value + "' could not be parsed as " + clazz);
    }
    
    /**
     * Primitive arrays need their own casts because they are not Object[].
     */
    public static String resultToString(Class<?> clazz, Object result) {
        if(result == null) {
            return null;
        }
        
        if(clazz.isArray()) {
            Class<?> componentType = clazz.getComponentType();
            if(componentType.equals(Boolean.TYPE)) {
                return Arrays.toString( (boolean[])result );
            } else if(componentType.equals(Byte.TYPE)) {
                return Arrays.toString( (byte[])result );
            } else if(componentType.equals(Character.TYPE)) {
                return Arrays.toString( (char[])result );
            } else if(componentType.equals(Short.TYPE)) {
                return Arrays.toString( (short[])result );
            } else if(componentType.equals(Integer.TYPE)) {
                return Arrays.toString( (int[])result );
            } else if(componentType.equals(Long.TYPE)) {
                return Arrays.toString( (long[])result );
            } else if(componentType.equals(Float.TYPE)) {
                return Arrays.toString( (float[])result );
            } else if(componentType.equals(Double.TYPE)) {
                return Arrays.toString( (double[])result );
            }
            
            return Arrays.toString( (Object[])result );
        }
        
        return result.toString();
    }
    
    /**
     * Writes two lowercase hex digits per byte, padding values below 0x10, so {0x0A, (byte)0xFF}
     * gives "0aff".
     */
    public static String bytesToHexstring(byte[] buf) {
        if(buf == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(buf.length * 2);
        
        for(int i = 0; i < buf.length; i++) {
            int val = buf[i] & 0xFF;
            if(val < 0x10) {
                sb.append('0');
            }
            sb.append( Integer.toHexString(val) );
        }
        
        return sb.toString();
    }
    
    public static final String controllerState(int state) {
        switch(state) {
            case -1:
                return "OFF";
            case 0:
                return "NORMAL";
            case 1:
                return "DISCOVERY";
            default:
                return "Invalid:"+state;
        }
    }

    public static final String devState(int state) {
        switch(state) {
            case 1:
                return "DISCONNECTED";
            case 2:
                return "DISCONNECTING";
            case 3:
                return "CONNECTING";
            case 4:
                return "CONNECTED";
            case 5:
                return "INITIALIZING";
            default:
                return "Invalid:"+state;
        }
    }

    /**
     * Odd-length input gets a leading zero, so "abc" becomes "0abc" and gives {0x0a, (byte)0xbc}.
     * A "0x" prefix or any non-hex character throws NumberFormatException.
     */
    public static byte[] hexstringToBytes(String hex) {
        if(hex == null) {
            return null;
        }

        if(hex.length() % 2 != 0) {
            hex = '0' + hex;
        }

        hex = hex.toLowerCase();

        byte[] buf = new byte[hex.length()/2];
        for(int i = 0; i < (hex.length()/2); i++) {
            String tmp = hex.substring(i*2, i*2+2);
            int v = Integer.parseInt(tmp, 16);
            buf[i] = (byte) (v & 0xff);
        }

        return buf;
    }

    /**
     * With onlyAscii, a zero in the last position of an array longer than one byte is skipped by
     * the check. Any other byte outside 0x20 to 0x7F returns null, so {'h', 0x0A} gives null.
     */
    public static String stringFromBytes(byte[] data, boolean onlyAscii) {
        if(data == null) {
            return null;
        }

        int len = data.length;
        for(int i = 0; i < data.length; i++) {
            final int v = ((int) data[i]) & 0xFF;
            if(onlyAscii && v == 0 && i == data.length - 1 && i > 0) {
                continue;
            }

            if(onlyAscii && (v < 0x20 || v > 0x7F)) {
                return null;
            } else if(v == 0) {
                // len ends at the index of the last zero byte seen, so {'h','i',0} gives "hi". The
                // bytes are decoded with the platform default charset.
                len = i;
            }
        }

        return new String(data, 0, len);
    }

}
