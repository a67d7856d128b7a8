package org.welnetra.services.metatype;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers that turn metatype attribute values between string form and typed objects, using
 * the numeric type codes listed on compareObjects.
 */
public final class Util {
	
	private Util() {
	}

	
	/**
	 * Compares two values of the given attribute type. For string types the length of
	 * the first value is compared with the second value parsed as an integer.
	 * Type codes: 1 string, 2 long, 3 int, 4 short, 5 char, 6 byte, 7 double,
	 * 8 float, 11 boolean, 12 password.
	 * @param obj1 the first value
	 * @param obj2 the second value
	 * @param attributeTypeID numeric ID of AttributeType
	 * @return 0 if equal, 1 if the first is greater, -1 otherwise
	 */
	public static int compareObjects(Object obj1  , Object obj2 , int attributeTypeID) {
		switch (attributeTypeID) {
			case 3:
				int int1 = ((Integer) obj1).intValue();
				int int2 = ((Integer) obj2).intValue();
				if (int1 == int2)
					return 0;
				else return (int1 > int2) ? 1 : -1;

			case 1:
			case 12: {
				int length = ((String) obj1).length();
				// Only the first value's length is compared, with the second parsed as a number:
				// "abc" against "5" gives -1. A non-numeric second value throws
				// NumberFormatException.
				int number = (new Integer((String) obj2)).intValue();
				if (length == number)
					return 0;
				else return (length > number) ? 1 : -1;
			}
			case 7: 	{
				double d1 = ((Double) obj1).doubleValue();
				double d2 = ((Double) obj2).doubleValue();
				// If either value is NaN, both tests fail and -1 is returned, even for NaN against
				// NaN.
				if (d1 == d2)
					return 0;
				else return (d1 > d2) ? 1 : -1;
			}			
			case 8: {
				float f1 = ((Float) obj1).floatValue();
				float f2 = ((Float) obj2).floatValue();
				if (f1 == f2)
					return 0;
				else return (f1 > f2) ? 1 : -1;
				}

			case 2: {
				long l1 = ((Long) obj1).longValue();
				long l2 = ((Long) obj2).longValue();
				if (l1 == l2)
					return 0;
				else return (l1 > l2) ? 1 : -1;
				}

			case 4: {
				short s1 = ((Short) obj1).shortValue();
				short s2 = ((Short) obj2).shortValue();
				if (s1 == s2)
					return 0;
				else return (s1 > s2) ? 1 : -1;
				}

			case 5: {
				char ch1 = ((Character) obj1).charValue();
				char ch2 = ((Character)obj2).charValue(); 
				if (ch1 == ch2)
					return 0;
				else return (ch1 > ch2) ? 1 : -1;
				}

			case 6: {
				byte b1 = ((Byte)obj1).byteValue();
				byte b2 = ((Byte)obj2).byteValue();
				if (b1 == b2)
					return 0;
				else return (b1 > b2) ? 1 : -1;
				}

			default:
				throw new IllegalArgumentException("Unsupported type: " + attributeTypeID);
		}
	}


	/**
	 * Converts a string value to object of type typeId. The supported types are "String", "Long", "Integer",
	 * "Short", "Char", "Byte", "Double", "Float", "Boolean". 
	 * @param string string value.
	 * @param typeID the attribute type.
	 * @return Object value.
	 * @throws IllegalArgumentException if the conversion fails or typeID is not supported.
	 */
	public static Object makeObject(String string, int typeID) 
			throws IllegalArgumentException {
		try {
			switch (typeID) {
				case 3:
					return new Integer(string);
	
				case 4:
					return new Short(string);
	
				case 2:
					return new Long(string);
	
				case 5:
					// Only the first character is kept, so "ab" becomes 'a'. An empty string is
					// rejected here.
					if (string.length() == 0)
						throw new IllegalArgumentException("Missing character ");
					return new Character(string.charAt(0));
	
				case 6:
					return new Byte(string);
	
				case 8:
					return new Float(string);
	
				case 7:
					return new Double(string);
	
				case 11:	
					// Never fails. Anything other than "true", ignoring case, gives false.
					return Boolean.valueOf(string);
	
				case 1:
				case 12:
					return string;
	
				default:
					throw new IllegalArgumentException("Unsupported type: " + typeID);
			}
		}
		catch (NumberFormatException nfe) {
			// The NumberFormatException is rethrown with a message that names the offending value.
			throw new IllegalArgumentException(NLS.fmt("Value: {0} does not fit its type!", string));
		}
		
	}

	
	/**
	 * Returns an Object according to the value presented in 'object', 'cardinality' and 'typeId' parameters.
	 * A cardinality of 0 gives a single value (a Dictionary for type 100), a positive cardinality
	 * gives an array and a negative cardinality gives a Vector of values made by the makeObject method.   
	 * @param object string array, an object value in string array representation.
	 * @param cardinality the cardinality of an attribute. 
	 * @param typeId the type of an attribute.
	 * @param types the attribute types if map type.
	 * @throws IllegalArgumentException if some of parameter is not valid.
	 * @see #makeObject(String, int)
	 */
	public static Object getRealObject(String[] object, int cardinality, int typeId, int[] types) 
					throws IllegalArgumentException {
		if (cardinality == 0) {
			if (typeId == 100)
				return makeDictionary(object, types);
			// Only the first element is used and the rest are ignored. An empty array throws an
			// index exception.
			return makeObject(object[0], typeId);
		} else if (cardinality > 0){
			// The cardinality is an upper bound, so fewer values are accepted. With cardinality 3,
			// zero to three values pass.
			if (object.length > cardinality)
				throw new IllegalArgumentException("Object length longer than "+cardinality);
			// getArray has no case for type 100, so a map type with positive cardinality is
			// rejected there.
			return getArray(typeId, object);
		} else {
			// A negative cardinality bounds the Vector size: -3 allows up to three values.
			if (object.length > -cardinality)
				throw new IllegalArgumentException("Object length longer than "+(-cardinality));
			Vector toReturn = new Vector(object.length);
			for (int i=0; i<object.length; i++)
				toReturn.addElement(makeObject(object[i], typeId));
			return toReturn;
		}
	}


	/**
	 * Returns an Object according to the value presented in 'object', 'cardinality' and 'typeId' parameters.
	 * A cardinality of 0 gives a single value, a positive cardinality gives an array and a
	 * negative cardinality gives a Vector of values made by the makeObject method.   
	 * @param object string array, an object value in string array representation.
	 * @param cardinality the cardinality of an attribute. 
	 * @param typeId the type of an attribute.
	 * @throws IllegalArgumentException if some of parameter is not valid.
	 * @see #makeObject(String, int)
	 */
	public static Object getRealObject(String[] object, int cardinality, int typeId) 
					throws IllegalArgumentException {
		// types is read only for type 100 with cardinality 0.
		return getRealObject(object, cardinality, typeId, null);
	}


	public static Dictionary makeDictionary(String[] array, int[] types) {
		// Two types need four entries: key0, value0, key1, value1.
		if (types.length * 2 != array.length)
			throw new IllegalArgumentException("Wrong array length.");
		Dictionary dict = new Hashtable();
		// array holds key/value pairs, one pair per type
		for (int i = 0; i < types.length; i++) {
			// An entry with a null value is left out, so its key is absent from the result.
			if (array[2*i+1] != null)
				dict.put(array[2*i], makeObject(array[2*i+1], types[i]));
		}
		return dict;
	}

	
	/**
	 * Returns an Object according to the value presented in 'values' and 'typeId' parameters
	 * @param typeId the type of an attribute.
	 * @param values a string array.
	 * @throws IllegalArgumentException if some of parameter is not valid.
	 */
	
	public static Object getArray(int typeId, String[] values) 
					throws IllegalArgumentException {
		Object ret = null;
		switch (typeId) {
		
			case 3:

				int[] itmp = new int[values.length];
				for (int i=0; i<values.length; i++)
				    itmp[i] = Integer.parseInt(values[i].trim());
				ret = itmp;
				break;
		  
			case 4:

				short[] stmp = new short[values.length];
				for (int i=0; i<values.length; i++)
					stmp[i] = Short.parseShort(values[i].trim());
				ret = stmp;
				break;


			case 2:

				long[] ltmp = new long[values.length];
				for (int i=0; i<values.length; i++)
					ltmp[i] = Long.parseLong(values[i].trim());
				ret = ltmp;
				break;


			case 5:
				char[] ctmp = new char[values.length];
				for (int i=0; i<values.length; i++) {
					// A leading space is dropped only when more characters follow, so " x" gives
					// 'x' and " " gives ' '. An empty string throws an index exception.
					if (values[i].length() > 1 && values[i].charAt(0) == ' ') {
						ctmp[i] = values[i].trim().charAt(0);
					}
					else {
						ctmp[i] = values[i].charAt(0);
					}
				}
				ret = ctmp;
				break;

			case 6:

				byte[] ytmp = new byte[values.length];
				for (int i=0; i<values.length; i++)
					ytmp[i] = Byte.parseByte(values[i].trim());
				ret = ytmp;
				break;


			case 8:

				float[] ftmp = new float[values.length];
				for (int i=0; i<values.length; i++)
					ftmp[i] = Float.valueOf(values[i].trim()).floatValue();
				ret = ftmp;
				break;


			case 7:

				double[] dtmp = new double[values.length];
				for (int i=0; i<values.length; i++)
					dtmp[i] = Double.valueOf(values[i].trim()).doubleValue();
				ret = dtmp;
				break;


			case 11:

				boolean[] btmp = new boolean[values.length];
				for (int i=0; i<values.length; i++)
					btmp[i] = Boolean.TRUE.toString().equals(values[i].trim());
				ret = btmp;
				break;


			case 1:

				// The strings are neither trimmed nor copied; the caller's array is returned.
				ret = values;
				break;

			default:
				throw new IllegalArgumentException("Unsupported type: " + typeId);
		}
		
		
		return ret;
	}
	

	/**
	 * Converts the given string to String array. The string 
	 * is divided in tokens using the given separators.
	 * @param str the string to convert.
	 * @param separators characters using for the tokenize of the string.
	 * @return the string array.
	 */
	public static String[] stringToArray(String str, String separators) {
		
		// the string array
		String[] array = null;
		
		int count = 0;		
		
		if (str == null)
			return array;
		
		if (separators == null)
			separators = ","; // set the default separator character
			
		// create tokenizer
		StringTokenizer tokenizer = new StringTokenizer(str, separators);
				
		// get the count of the tokens		
		if ((count = tokenizer.countTokens()) <= 0) 
			return array;

		// create the list of string values
		array = new String[count];		
		
		// then get the token values
		int ix = 0;					
		while (tokenizer.hasMoreTokens()) {
			array[ix] = tokenizer.nextToken();
			ix++;
		}
				
		return array;
	}
	

	/**
	 * Converts the given string to String array. Using ',' 
	 * as default separator.
	 * @param str the string to convert.
	 * @return the string array.
	 */
	public static String[] stringToArray(String str) {
		
		String[] array = null;
		boolean escaped = false;
		
		if (str == null)
			return array;		
		
		List v = new ArrayList();			
		// for escape chars		
		StringBuffer buffer = new StringBuffer(10);
		int count = str.length();
		for (int i = 0; i < count; i++) {
			char ch = str.charAt(i);
			if (ch == '\\') {
				// A backslash in the last position has nothing to escape and is kept literally.
				if (!escaped && i != (count - 1))
					escaped = true;
				else {
					buffer.append('\\');					
					escaped = false;
				}
			} else {
				// A backslash before a comma keeps the comma in the token: "a\,b,c" gives ["a,b",
				// "c"]. Before any other character the backslash is dropped, so "\n" gives "n".
				if (!escaped && ch == ',') {
					//Store token and start with a clean buffer
					v.add(buffer.toString().trim());
					buffer = new StringBuffer(10);
				} else {
					buffer.append(ch);
					escaped = false;
				}
			}
		}
		// The last token is always added, so "" gives [""] and "a," gives ["a", ""].
		v.add(buffer.toString().trim());
		
		array = new String[v.size()];
		v.toArray(array);
		
		return array;
	}
}
