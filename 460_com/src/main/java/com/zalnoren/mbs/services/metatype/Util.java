package com.zalnoren.mbs.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.service.metatype.AttributeDefinition;

/** 
 * Contains helper functions used by the metatype interfaces.
 */
public final class Util {
    /** Can not instantiate the singleton like class.*/
    private Util() {
    }

    /**
     * Returns Object from the stringified value <code>string</code>. The type
     * is given as in <code>AttributeDefinition</code>.
     * <br>
     * 
     * @param string
     *            the string value to be made Object.
     * @param type
     *            data type to which the <code>string</code> value is
     *            converted.
     * @return Object from <code>string</code>.
     */
    static public Object makeObject(final String string, final int type) {
    	// A NumberFormatException from any numeric constructor is rethrown as
    	// IllegalArgumentException, so callers only need to handle one exception type for bad
    	// values.
    	try {
	        switch (type) {
	        	case AttributeDefinition.DOUBLE:
                    return new Double(string);
	            case AttributeDefinition.FLOAT:
	                return new Float(string);
	            case AttributeDefinition.LONG:
                    return new Long(string);
	            case AttributeDefinition.INTEGER:
	                return new Integer(string);
	            case AttributeDefinition.CHARACTER:
	            	// An empty string has no first character; only the first character is kept, so
	            	// "ab" becomes 'a'.
	            	if(string.length() == 0) {
	            		throw new IllegalArgumentException("Missing character ");
	            	} else {
	            		return new Character(string.charAt(0));
	            	}
	            case AttributeDefinition.BYTE:
	                return new Byte(string);
	            case AttributeDefinition.SHORT: 
	            	return new Short(string);
	            case AttributeDefinition.PASSWORD:
	            case AttributeDefinition.STRING:
                    return string;
	            case AttributeDefinition.BOOLEAN:
	                // Boolean.valueOf never throws: any text other than "true" (ignoring case)
	                // gives false.
	                return Boolean.valueOf(string);
	            default:
	                throw new IllegalArgumentException("Unsupported type: " + type);
	        }
        } catch(NumberFormatException e) {
        	throw new IllegalArgumentException(NLS.fmt("Value: {0} does not fit its type!", string));
        }
    }
        
    /**
     * As {@link #makeObject(String, int)}, and for the enum type 101 the constant of that name of
     * the enum class <code>className</code>, loaded through <code>bundle</code> (or this class's
     * loader when bundle is null).
     */
    public static Object makeObject(final String string, final int type, final String className, final Bundle bundle) {
        if (type != 101) {
            return makeObject(string, type);
        }
        return Enum.valueOf(enumClass(className, bundle), string.trim());
    }

    /**
     * Like {@link #getRealObject(String[], int, int, int[])} for the enum type 101: a constant,
     * an array of the enum class or a List, as the cardinality gives.
     */
    @SuppressWarnings("unchecked")
    public static Object getEnumObject(final String object[], final int cardinality, final String className, final Bundle bundle) {
        Class c = enumClass(className, bundle);
        int max = cardinality < 0 ? -cardinality : cardinality;
        if (cardinality != 0 && object.length > max) {
            throw new IllegalArgumentException("Object length longer than " + max);
        }
        if (cardinality == 0) {
            return Enum.valueOf(c, object[0].trim());
        }
        if (cardinality > 0) {
            Object arr = Array.newInstance(c, object.length);
            for (int i = 0; i < object.length; i++) {
                Array.set(arr, i, Enum.valueOf(c, object[i].trim()));
            }
            return arr;
        }
        List<Object> list = new ArrayList<Object>(object.length);
        for (int i = 0; i < object.length; i++) {
            list.add(Enum.valueOf(c, object[i].trim()));
        }
        return list;
    }

    /**
     * The types of the values of a dictionary attribute (type 100), in the order of the keys of
     * its default value; null for any other attribute.
     */
    public static int[] getValueTypes(final AttributeDefinitionEx def) {
        String[] defaults = def.getDefaultValue();
        if (def.getType() != AttributeDefinitionEx.DICTIONARY || defaults == null) {
            return null;
        }
        int[] types = new int[defaults.length / 2];
        for (int i = 0; i < types.length; i++) {
            types[i] = def.getType(defaults[2 * i]);
        }
        return types;
    }

    @SuppressWarnings("rawtypes")
    private static Class enumClass(final String className, final Bundle bundle) {
        try {
            Class c = bundle != null ? bundle.loadClass(className) : Class.forName(className);
            if (!c.isEnum()) {
                throw new IllegalArgumentException(NLS.fmt("{0} is not an enum type", className));
            }
            return c;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(NLS.fmt("Unknown enum type {0}", className));
        }
    }

    /**
     * Creates a possible the right cardinality Object. Values are represented
     * using their native objects according to the specified types. If the given
     * string values can't be converted to their respective native objects an
     * <code>IllegalArgumentException</code> will be thrown.
     * <br>
     * 
     * @param object string array from which the Object will be created
     * @param cardinality of the created Object
     * @param type of the created Object represented as in <code>
     * AttributeDefinition</code>, or 100 for a dictionary
     * @param dictionaryTypes specifies the types for all dictionary 
     * 		  elements or null if no dictionary is present
     * @return Object with the respective type and cardinality
     */
    public static Object getRealObject(final String object[], final int cardinality, 
    		final int type, int[] dictionaryTypes) {
        // Cardinality 0 means a single value, positive means an array of at most that many
        // elements, negative means a List of at most -cardinality elements.
        if (cardinality == 0) {
            // Type 100 marks a dictionary; the strings are then key-value pairs typed by
            // dictionaryTypes.
            if (type == 100) {
                return makeDictionary(object, dictionaryTypes);
            }
            // Only the first string is used; an empty array throws ArrayIndexOutOfBoundsException.
            return makeObject(object[0], type);
        } else if (cardinality > 0) {
        	if(object.length > cardinality) {
        		throw new IllegalArgumentException("Object length " +
        				"longer than " + cardinality);
        	}
            return makeArr(object, type);
        } else {
        	// For example, cardinality -3 accepts up to three strings and returns an ArrayList of
        	// converted values.
        	if(object.length > -cardinality) {
        		throw new IllegalArgumentException("Object length " +
        				"longer than " + (-cardinality));
        	}
            List<Object> toReturn = new ArrayList<Object>(object.length);
            for (int i = 0; i < object.length; i++) {
                toReturn.add(makeObject(object[i], type));
            }
            return toReturn;
        }
    }
    
    /**
     * For compatibility.
     */
    public static Object getRealObject(final String object[], 
    		final int cardinality, final int type) {
    	// Passing null dictionary types means a type of 100 will fail in makeDictionary.
    	return getRealObject(object, cardinality, type, null);
    }

    /**
     * Creates a <code>Dictionary</code> with specified string values. Values
     * are represented using their native objects according to the specified
     * types. If the given string values can't be converted to their respective
     * native objects an <code>IllegalArgumentException</code> will be thrown.
     * <br>
     * 
     * @param str string-identifier pairs from which the
     *            <code>Dictionary</code> will be created
     * @param types represents the types of the <code>Dictionary</code>s values
     * @return values specified by <code>str</code> parameter converted
     *         according to the specified types.
     */
    public static Dictionary<String, Object> makeDictionary(final String str[], final int[] types) {
        // str holds keys at even and values at odd positions, so two types need exactly four
        // strings.
        if (types.length * 2 != str.length) {
            throw new IllegalArgumentException("Wrong array length.");
        }
        Dictionary<String, Object> dict = new Hashtable<String, Object>();
        for (int str_pos = 0; str_pos < types.length; str_pos++) {
        	// A pair with a null value is left out of the dictionary rather than rejected.
        	if(str[2 * str_pos + 1] != null) {
        		dict.put(str[2 * str_pos], makeObject(str[2 * str_pos + 1], types[str_pos]));
        	}
        }
        return dict;
    }

    /**
     * Creates <code>Array</code> with specified string values. Values are
     * represented using their native objects according to the specified types.
     * If the given string values can't be converted to their respective native
     * objects an <code>IllegalArgumentException</code> will be thrown.
     * <br>
     * 
     * @param array to be converted
     * @param type of the array's values
     * @return values specified by <code>array</code> parameter converted
     *         according to the specified types
     */
    public static Object makeArr(final String array[], final int type) {
        int i, all;
        // Array elements are trimmed before parsing, unlike makeObject, and parse errors surface
        // as NumberFormatException, not IllegalArgumentException.
        switch (type) {
            case AttributeDefinition.DOUBLE:
                double[] newDouble = new double[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    newDouble[i] = Double.parseDouble(array[i].trim());
                }
                return newDouble;
            case AttributeDefinition.FLOAT:
                float[] newFloat = new float[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    newFloat[i] = Float.parseFloat(array[i].trim());
                }
                return newFloat;
            case AttributeDefinition.LONG:
                long[] newLong = new long[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    newLong[i] = Long.parseLong(array[i].trim());
                }
                return newLong;
            case AttributeDefinition.INTEGER:
                int[] newInteger = new int[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    newInteger[i] = Integer.parseInt(array[i].trim());
                }
                return newInteger;
            case AttributeDefinition.SHORT:
                short[] newShort = new short[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    newShort[i] = Short.parseShort(array[i].trim());
                }
                return newShort;
            case AttributeDefinition.CHARACTER:
                char[] newCharacter = new char[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    // A leading space is dropped only when another character follows it, so " "
                    // stays a space while " x" becomes 'x'; an empty element throws.
                    if(array[i].length() > 1 && array[i].charAt(0) == ' ') {
                        newCharacter[i] = array[i].trim().charAt(0);                        
                    } else {
                        newCharacter[i] = array[i].charAt(0);                        
                    }
                }
                return newCharacter;
            case AttributeDefinition.BYTE:
                byte[] newByte = new byte[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    newByte[i] = Byte.parseByte(array[i].trim());
                }
                return newByte;
            case AttributeDefinition.PASSWORD:
            case AttributeDefinition.STRING:
                // The input array itself is returned, so later changes to it show in the result.
                return array;
            case AttributeDefinition.BOOLEAN:
                boolean[] newBoolean = new boolean[array.length];
                for (i = 0, all = array.length; i < all; i++) {
                    // Only the exact lowercase "true" after trimming gives true; "TRUE" gives
                    // false, unlike makeObject.
                    newBoolean[i] = Boolean.TRUE.toString().equals(array[i].trim());
                }
                return newBoolean;
            default:
                throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    /**
     * As {@link #makeArr(String[], int)}; with <code>objects</code> true the values come in an
     * array of their wrapper class (Integer[], Boolean[], ...) instead of a primitive array.
     */
    public static Object makeArr(final String array[], final int type, final boolean objects) {
        Object arr = makeArr(array, type);
        if (!objects || type == AttributeDefinition.STRING) {
            return arr;
        }
        Object[] wrapped = (Object[]) Array.newInstance(makeObject("0", type).getClass(), array.length);
        for (int i = 0; i < wrapped.length; i++) {
            wrapped[i] = Array.get(arr, i);
        }
        return wrapped;
    }

    /**
     * Converts string to array of supported data types.
     * <p>
     * Example: if str = "feed,bear,cat" array consists of feed, bear and cat.
     * 
     * @param str
     *         data to be converted to array
     * @param token
     *         delimiter characters used to tokenize the string. Default for
     *         no tokens specified is ","
     * @return string array
     */
    public static String[] stringToArray(String str, String token) {
        String[] arr = null;
        int count = 0;

        // Null input and input with no tokens both return null, never an empty array.
        if (str == null) {
            return arr;
        }
        if (token == null) {
        	token = ",";
        }	
        // Every character of token is a separate delimiter, and empty tokens between adjacent
        // delimiters are skipped.
        StringTokenizer st = new StringTokenizer(str, token);

        if ((count = st.countTokens()) > 0) {
            arr = new String[count];
        } else {
            return arr;
        }
        int ix = 0;
        while (st.hasMoreTokens()) {
            arr[ix] = st.nextToken();
            ix++;
        }
        
        return arr;
    }

    /**
     * Splits a comma separated string; a backslash escapes the next character.
     */
    public static String[] stringToArray(String str) {
    	String[] arr = null;
    	boolean checkNext = false;
		// Unlike the tokenizer version, empty fields are kept and trimmed, so "a,,b" gives three
		// elements and "" gives one empty string.
		if (str == null) {
			return arr;
		}
		List<String> v = new ArrayList<String>();
		StringBuffer lastV = new StringBuffer(10);
		int count = str.length();
		for (int i = 0; i < count; i++) {
			char nextChar = str.charAt(i);
			if (nextChar == '\\') {
				// A backslash that is escaped, or is the last character, is kept literally; e.g.
				// "a\\,b" yields the single element "a,b".
				if (checkNext || (i == count - 1)) {
					lastV.append('\\');
					checkNext = false;
				} else {
					checkNext = true;
				}
				continue;
			} else if (!checkNext
					&& (nextChar == ',')) {
				v.add(lastV.toString().trim());
				lastV = new StringBuffer(10);
				continue;
			}
			lastV.append(nextChar);
			checkNext = false;
		}
		v.add(lastV.toString().trim());
		arr = new String[v.size()];
		return v.toArray(arr);
    }
    
    /**
     * Splits a comma separated string as {@link #stringToArray(String)} does, a backslash escaping
     * the next character; the fields are trimmed only when <code>trim</code> is true.
     */
    public static String[] stringToArray(String str, boolean trim) {
        if (str == null) {
            return null;
        }
        List<String> v = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\' && i < str.length() - 1) {
                field.append(str.charAt(++i));
            } else if (c == ',') {
                v.add(trim ? field.toString().trim() : field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        v.add(trim ? field.toString().trim() : field.toString());
        return v.toArray(new String[v.size()]);
    }

    /**
     * Compares two numbers. The comparison type is according to their raw 
     * classes and is given from the <code>AttributeDefinition.&lt;type&gt;</code>. 
     * For string types the length of obj1 is compared to the number given by obj2.
     * 
     * @param obj1 number value
     * @param obj2 number value
     * @param type of the two values as given in <code>AttributeDefinition</code>
     * @return positive value if obj1 > obj2 and negative value if obj1 < obj2. 
     * 		   Returns 0 if the numbers are equals
     * @exception IllegalArgumentException when not supported type
     */
    public static int compareObjects(Object obj1, Object obj2, int type) {
    	int int1, int2;
    	long long1, long2;
    	double double1, double2;
    	byte byte1, byte2;
    	short short1, short2;
    	float float1, float2;
    	char char1, char2;
    	switch(type) {
    	case AttributeDefinition.INTEGER:
    		int1 = ((Integer)obj1).intValue();
    		int2 = ((Integer)obj2).intValue();
    		if(int1 == int2) {
    			return 0;
    		} 
    		return int1 > int2 ? 1 : -1;
    	case AttributeDefinition.LONG:
    	    long1 = ((Long)obj1).longValue(); 
		    long2 = ((Long)obj2).longValue();
      		if(long1 == long2) {
    			return 0;
    		} 
    		return long1 > long2 ? 1 : -1; 
		case AttributeDefinition.DOUBLE: 
		    double1 = ((Double)obj1).doubleValue();
	    	double2 = ((Double)obj2).doubleValue();
    		// NaN never equals itself and is never greater, so a NaN operand compares as less.
    		if(double1 == double2) {
    			return 0;
    		} 
    		return double1 > double2 ? 1 : -1;
    	case AttributeDefinition.BYTE:
    	    byte1 = ((Byte)obj1).byteValue();
    	    byte2 = ((Byte)obj2).byteValue();
    		if(byte1 == byte2) {
    			return 0;
    		} 
    		return byte1 > byte2 ? 1 : -1;
    	case AttributeDefinition.SHORT:	    	
	    	short1 = ((Short)obj1).shortValue(); 
	    	short2 = ((Short)obj2).shortValue();
    		if(short1 == short2) {
    			return 0;
    		} 
    		return short1 > short2 ? 1 : -1;	  
		case AttributeDefinition.FLOAT:
		    float1 = ((Float)obj1).floatValue();
		    float2 = ((Float)obj2).floatValue();
    		if(float1 == float2) {
    			return 0;
    		} 
    		return float1 > float2 ? 1 : -1;
    	case AttributeDefinition.CHARACTER:
    	    char1 = ((Character)obj1).charValue();
    	    char2 = ((Character)obj2).charValue();
    		if(char1 == char2) {
    			return 0;
    		} 
    		return char1 > char2 ? 1 : -1;
    	case AttributeDefinition.PASSWORD:
    	case AttributeDefinition.STRING:
    		// For strings the length of obj1 is compared with obj2 parsed as an integer; obj2 must
    		// hold a number or NumberFormatException is thrown.
    		int length = ((String)obj1).length();
    		int number = (new Integer((String)obj2)).intValue();
    		if(length == number) {
    			return 0;
    		} 
    		return length > number ? 1 : -1;
    	default:
    		throw new IllegalArgumentException("Unsupported type: " + type);
    	}
    }
}
