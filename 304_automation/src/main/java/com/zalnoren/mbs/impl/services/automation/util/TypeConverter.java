/*
 * Converts loosely typed input such as strings, numbers, arrays, collections and maps into the
 * types named by a list of classes, where the list runs from the outermost container at index 0 to
 * the innermost element type at the end. The private getCorrectValue walks that list by index. An
 * array type recurses with a copy of the list whose current slot holds the component type, a
 * Collection or Map recurses at the next index for each element or map value, and the last entry
 * goes to the scalar converter getCorrectValue(Class, Object). The scalar helpers strip quotes
 * from strings and turn null into zero or false for primitive targets. findClasses builds the
 * class list from parameter metadata, and parseNumber picks the narrowest Number for a numeric
 * string.
 */
package com.zalnoren.mbs.impl.services.automation.util;

import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Helper class for transforming values between types.
 */
public final class TypeConverter
{
	/**
	 * Maps each of the eight primitive classes to its wrapper class; the map is read-only once the
	 * static block has run.
	 */
	static final Map<Class<?>, Class<?>> PRIMITIVE_TYPES;

	static
	{
		// A capacity of 14 with load factor 1.0 holds the eight entries without a rehash.
		Map<Class<?>, Class<?>> primitives = new HashMap<Class<?>, Class<?>>( 14, 1.0f );
		primitives.put( boolean.class, Boolean.class );
		primitives.put( char.class, Character.class );
		primitives.put( byte.class, Byte.class );
		primitives.put( short.class, Short.class );
		primitives.put( int.class, Integer.class );
		primitives.put( long.class, Long.class );
		primitives.put( float.class, Float.class );
		primitives.put( double.class, Double.class );
		PRIMITIVE_TYPES = Collections.unmodifiableMap( primitives );
	}

	/**
	 * Returned by the scalar converter for a primitive target when the input is null, because a
	 * primitive cannot hold null.
	 */
	private static final Character DEFAULT_CHARACTER_VALUE = Character.valueOf( ( char ) 0 );
	private static final Integer DEFAULT_INTEGER_VALUE = Integer.valueOf( 0 );
	private static final Long DEFAULT_LONG_VALUE = Long.valueOf( 0 );
	private static final Float DEFAULT_FLOAT_VALUE = Float.valueOf( 0 );
	private static final Double DEFAULT_DOUBLE_VALUE = Double.valueOf( 0 );
	private static final Short DEFAULT_SHORT_VALUE = Short.valueOf( ( short ) 0 );
	private static final Byte DEFAULT_BYTE_VALUE = Byte.valueOf( ( byte ) 0 );
	
	/**
	 * Bounds that parseNumber uses to choose Integer, Long or Double. MIN_DOUBLE is the most
	 * negative finite double, not Double.MIN_VALUE, which is the smallest positive one.
	 */
	private static final BigDecimal MAX_INT = BigDecimal.valueOf( Integer.MAX_VALUE );
	private static final BigDecimal MIN_INT = BigDecimal.valueOf( Integer.MIN_VALUE );
	private static final BigDecimal MAX_LONG = BigDecimal.valueOf( Long.MAX_VALUE );
	private static final BigDecimal MIN_LONG = BigDecimal.valueOf( Long.MIN_VALUE );
	private static final BigDecimal MAX_DOUBLE = BigDecimal.valueOf( Double.MAX_VALUE );
	private static final BigDecimal MIN_DOUBLE = BigDecimal.valueOf( -Double.MAX_VALUE );

	/**
	 * Exact, case-sensitive spellings that parseNumber maps to special doubles before parsing,
	 * since the BigDecimal constructor rejects them.
	 */
	private static final String NAN = "NaN";
	private static final String NEGATIVE_INFINITY = "-Infinity";
	private static final String POSITIVE_INFINITY = "Infinity";
  
  private TypeConverter()
  {
  }
  
  /**
   * The class list must not be empty. Example: value "5" with [List.class, Integer.class] is not
   * an array or collection, so it is wrapped in a one-element list whose element is converted as
   * Integer, giving [5].
   */
  public static Object getCorrectValue(Object value, List<Class<?>> classes) 
  {
    return getCorrectValue(classes, 0, value);
  }
  
  private static Object getCorrectValue(List<Class<?>> classes, int index, Object value) 
  {
    Class<?> clazz = classes.get(index);
    
    // The array check comes before the last-index check, so an array type is expanded even when it
    // is the final entry of the list.
    if (clazz.isArray()) 
    {
      return convertToArray(classes, index, value);
    } 
    else if (index == classes.size() - 1) 
    {
      // Both exception kinds are rethrown as IllegalArgumentException naming the target type, with
      // the original message if there is one or else the value itself. Only the cause of the
      // original exception is kept.
      try 
      {
        return getCorrectValue(clazz, value);
      } 
      catch (IllegalArgumentException iae) 
      {
        String msg = iae.getMessage();
        throw new IllegalArgumentException("Illegal creation value for type '" + clazz +
        		(msg != null ? "'. " + msg : "': " + value),
        		iae.getCause());
      } 
      catch (InvocationTargetException ite) 
      {
        String msg = ite.getMessage();
        throw new IllegalArgumentException("Unable to create instance of '" + clazz +
        		(msg != null ? "'. " + msg : "': " + value),
        		ite.getCause());
      }
    } 
    else 
    {
      // A non-final entry must be a Collection or Map type, because it has to hold the values
      // converted with the next class in the list.
      if (Collection.class.isAssignableFrom(clazz)) 
      {
        return convertToCollection(classes, index, value);
      } 
      else if (Map.class.isAssignableFrom(clazz)) 
      {
        if (value == null) 
        {
          return null; 
        }
        else if (!(value instanceof Map)) 
        {
          throw new IllegalArgumentException("Value is not map type: " + value);
        }
        return convertMapValues(classes, index, (Map) value); 
      } 
      else 
      {
        throw new IllegalArgumentException("Unrecognized container type: " + clazz);
      }
    }
  }
  
  /**
   * For an interface map type, the class of the incoming map is instantiated through its no-arg
   * constructor, falling back to a LinkedHashMap sized to the entry count. A concrete map type is
   * instantiated directly. Any failure while filling the map, including a failed value conversion,
   * is replaced by a generic message without its cause.
   */
  private static Object convertMapValues(List<Class<?>> classes, int index, Map value)
  {
    Set<Map.Entry> entrySet = value.entrySet();
    Class<?> type = classes.get(index);

    Map<String, Object> res;
    try 
    {
      if (type.isInterface())
      {
        try
        {
          res = (Map) value.getClass().newInstance();
        }
        catch (InstantiationException | IllegalAccessException e)
        {
          res = new LinkedHashMap(entrySet.size());
        }
      }
      else
      {
        res = (Map) type.newInstance();
      }

      for (Map.Entry<?, ?> e : entrySet) 
      {
        // Keys are turned into strings, so a null key fails here and is reported through the
        // generic message below. Keys 1 and "1" end up as the same string, and the later entry
        // overwrites the earlier one.
        res.put(e.getKey().toString(), getCorrectValue(classes, index + 1, e.getValue()));
      }
      return res;
    } 
    catch (Exception e) 
    {
      throw new IllegalArgumentException("Unable to create instance of container type: " + type);
    }
  }

  /**
   * Arrays and collections are converted element by element, and any other non-null value becomes
   * a one-element collection. Only a Collection source passes its own class to createCollection as
   * a template to reuse.
   */
  private static Collection convertToCollection(List<Class<?>> classes, int index, Object value) 
  {
    if (value == null) 
    {
      return null;
    } 
    else if (value.getClass().isArray()) 
    {
      int len = Array.getLength(value);
      // An array has no collection class to reuse, so only the expected type decides the result
      // class.
      Collection res = createCollection(
          null, classes.get(index), len);
      for (int i = 0; i < len; i ++) 
      {
        res.add(getCorrectValue(classes, index + 1, Array.get(value, i)));
      }
      return res;
    } 
    else 
    {
      Collection res;
      if (value instanceof Collection) 
      {
        Collection collection = ( Collection ) value;
        res = createCollection(collection.getClass(),
            classes.get(index), collection.size());
        for (Object elem : ( Collection<?> ) value)
        {
          res.add(getCorrectValue(classes, index + 1, elem));
        }
      } 
      else 
      {
        res = createCollection(null, classes.get(index), 1);
        res.add(getCorrectValue(classes, index + 1, value));
      }
      return res;
    }
  }

  private static Object convertToArray(List<Class<?>> classes, int index, Object value) 
  {
    if (value == null) 
    {
      return null;
    } 
    else 
    {
      Collection<Object> data;
      if (value.getClass().isArray()) 
      {
        // Returns the same instance only when the list holds just this array type and the value
        // already has exactly that class. For example, an int[] with [int[].class] is returned
        // unchanged, while an Integer[] with the same list is copied element by element into a new
        // int[].
        if (classes.size() == 1 && value.getClass().equals(classes.get(0))) 
        {
          return value;
        }
        else 
        {
          int len = Array.getLength(value);
          data = new ArrayList<Object>(len);
          for (int i = 0; i < len; i++) 
          {
            data.add(Array.get(value, i));
          }
        }
      }
      else if (value instanceof Collection) 
      {
        data = (Collection<Object>) value;
      }
      else 
      {
        // A scalar becomes a one-element array.
        data = Collections.singleton(value);
      }

      // The list is copied so the caller's list stays unchanged. Replacing the current slot with
      // the component type makes the recursive call at the same index treat each element as that
      // component. Example: [int[][]] becomes [int[]] for the rows, then [int] for the cells,
      // which reach the scalar branch.
      ArrayList<Class<?>> params = new ArrayList<Class<?>>();
      params.addAll(classes);
      Class componentType = classes.get(index).getComponentType();
      value = Array.newInstance(componentType, data.size());
      Class arrType = classes.get(index);
      params.set(index, componentType);
      
      int i = 0;
      for (Iterator<Object> it = data.iterator(); it.hasNext(); i++)
      {
        Array.set(value, i, getCorrectValue(params, index, it.next()));
      }
      params.set(index, arrType);
      return value;
    }
  }
	
  /**
   * Converts one value to a single non-container target. Object and unrecognised target types
   * return the value unchanged, so no type check happens for them. A Number target keeps numbers
   * and parses strings with parseNumber. A primitive type and its wrapper share one branch, where
   * null gives the zero default for the primitive and null for the wrapper.
   */
  static Object getCorrectValue(Class clazz, Object value) throws InvocationTargetException
	{
		if (clazz == Object.class) 
		{
		  return value;
		}

		boolean isNumber = clazz == Number.class;
		if (isNumber) 
		{
			if (value == null || value instanceof Number)
			{
				return value;
			}
			else if (value instanceof String) 
			{
				return parseNumber((String) value);
			}
	      throw new IllegalArgumentException(
	    		  "Unable to create java.lang.Number instance from " + value);
		}

		boolean isPrimitive;
		// The assignment inside the condition records which form matched. When the primitive test
		// fails, isPrimitive is false before the wrapper test runs.
		if ((isPrimitive = (clazz == boolean.class)) || (clazz == Boolean.class)) 
		{
			return convertToBoolean(value, isPrimitive);
		}
		else if ((isPrimitive = (clazz == int.class)) || (clazz == Integer.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_INTEGER_VALUE : null) : convertToInt(value);
		}
		else if ((isPrimitive = (clazz == long.class)) || (clazz == Long.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_LONG_VALUE : null) : convertToLong(value);
		}
		else if ((isPrimitive = (clazz == double.class)) || (clazz == Double.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_DOUBLE_VALUE : null) : convertToDouble(value);
		}
		else if ((isPrimitive = (clazz == float.class)) || (clazz == Float.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_FLOAT_VALUE : null) : convertToFloat(value);
		}
		else if ((isPrimitive = (clazz == byte.class)) || (clazz == Byte.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_BYTE_VALUE : null) : convertToByte(value);
		}
		else if ((isPrimitive = (clazz == char.class)) || (clazz == Character.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_CHARACTER_VALUE : null) : convertToChar(value);
		}
		else if ((isPrimitive = (clazz == short.class)) || (clazz == Short.class)) 
		{
			return value == null ? (isPrimitive ? DEFAULT_SHORT_VALUE : null) : convertToShort(value);
		}
		else if (value == null) 
		{
			return null;
		}
		else if (clazz == BigInteger.class) 
		{
			return convertToBigInteger(value);
		}
		else if (clazz == BigDecimal.class) 
		{
			return convertToBigDecimal(value);
		}
		else if (Enum.class.isAssignableFrom(clazz)) 
		{
			// An enum value of the same class is returned as is. Otherwise its toString is used as
			// the constant name, without trimming or quote removal, and an unknown name throws an
			// IllegalArgumentException that the caller rewraps.
			if (clazz.equals(value.getClass())) 
			{
				return value;
			}
			return Enum.valueOf(clazz, value.toString());
		}
		else if (clazz == String.class) 
		{
			return convertToString(value);
		}
		else if (clazz == Map.class)
		{
			if (value instanceof Map)
			{
			  return value;
			}
		}
		
		return value;
	}

	/**
	 * Strings are unquoted first. Boolean.valueOf gives true only for "true" in any letter case,
	 * so "yes" or the number 1 both give false rather than an error.
	 */
	static Boolean convertToBoolean(Object value, boolean isPrimitive) 
	{
		if (value == null) 
		{
			return isPrimitive ? Boolean.FALSE : null;
		}

		if (value instanceof Boolean) 
		{
			return ( Boolean ) value;
		}
		if (value instanceof String)
		{
		  value = removeQuotes(( String ) value);
		}
		
    return Boolean.valueOf(value.toString());
	}

	/**
	 * A Number is narrowed with byteValue and wraps when out of range, so 300 becomes 44. The
	 * string "300" is parsed strictly and throws NumberFormatException, which is an
	 * IllegalArgumentException.
	 */
	static Byte convertToByte(Object value) 
	{
		if (value instanceof Byte) 
		{
			return ( Byte ) value;
		} 
		else if (value instanceof Number) 
		{
			return ( ( Number ) value ).byteValue();
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return Byte.valueOf(value.toString());
	}

	/**
	 * A Number is cast from its int value. Text longer than one character is trimmed and then read
	 * with Long.decode, so "65" and "0x41" both give 'A'. A single character is taken literally,
	 * so "7" gives '7', and empty text gives char 0. Quotes are not removed here.
	 */
	static Character convertToChar(Object value) 
	{
		if (value instanceof Character) 
		{
			return ( Character ) value;
		} 
		else if (value instanceof Number) 
		{
			return new Character((char) ((Number) value).intValue());
		}

		String text = value.toString();
		text = text.length() > 1 ? text.trim() : text;
		return new Character(
				text.length() > 1 ? (char) Long.decode(text).intValue()
						: (text.length() == 1 ? text.charAt(0)
								: (char) 0));
	}

	/**
	 * A Number is narrowed with shortValue and wraps, so 70000 becomes 4464. A string must be an
	 * in-range integer literal.
	 */
	static Short convertToShort(Object value) 
	{
		if (value instanceof Short) 
		{
			return ( Short ) value;
		} 
		else if (value instanceof Number)
		{
			return ((Number ) value).shortValue();
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return Short.valueOf(value.toString());
	}

	/**
	 * A Number is narrowed with intValue, so 3.9 becomes 3 and a long beyond the int range wraps.
	 * A string must be an integer literal, so "3.9" throws NumberFormatException.
	 */
	static Integer convertToInt(Object value) 
	{
		if (value instanceof Integer) 
		{
			return (Integer) value;
		} 
		else if (value instanceof Number) 
		{
			return new Integer(((Number) value).intValue());
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return Integer.valueOf(value.toString());
	}

	/**
	 * A Number goes through longValue, which drops any fraction. A string must be an integer
	 * literal after quote removal.
	 */
	static Long convertToLong(Object value) 
	{
		if (value instanceof Long) 
		{
			return (Long) value;
		} 
		else if (value instanceof Number) 
		{
			return new Long(((Number) value).longValue());
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return Long.valueOf(value.toString());
	}

	/**
	 * A Number goes through floatValue and may lose precision. Float.valueOf also accepts strings
	 * such as "NaN" and "Infinity".
	 */
	static Float convertToFloat(Object value) 
	{
		if (value instanceof Float) 
		{
			return (Float) value;
		} 
		else if (value instanceof Number) 
		{
			return new Float(((Number) value).floatValue());
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return Float.valueOf(value.toString());
	}

	static Double convertToDouble(Object value) 
	{
		if (value instanceof Double) 
		{
			return (Double) value;
		}
	  
		else if (value instanceof Number) 
		{
			return new Double(((Number) value).doubleValue());
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return Double.valueOf(value.toString());
	}

	/**
	 * A Number goes through longValue, so 2.7 becomes 2. Only a string keeps digits beyond the
	 * long range.
	 */
	static BigInteger convertToBigInteger(Object value) 
	{
		if (value instanceof BigInteger) 
		{
			return (BigInteger) value;
		}
		
		if (value instanceof Number) 
		{
			return BigInteger.valueOf(((Number) value).longValue());
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return new BigInteger(value.toString());
	}

	/**
	 * A Number is built from its toString, so the Double 0.1 gives exactly 0.1 and not its binary
	 * expansion. A NaN or infinite double throws NumberFormatException.
	 */
	static BigDecimal convertToBigDecimal(Object value) 
	{
		if (value instanceof BigDecimal) 
		{
			return (BigDecimal) value;
		}
		
		if (value instanceof Number) 
		{
			return new BigDecimal(value.toString());
		}
		
		if (value instanceof String)
		{
			value = removeQuotes(( String ) value);
		}
		
		return new BigDecimal(value.toString());
	}

	/**
	 * Arrays are rendered by their contents instead of the identity string that Object.toString
	 * gives.
	 */
	static String convertToString(Object value) 
	{
	  if (value == null) 
	  {
	    return null;
	  }
	  
		if (value instanceof String) 
		{
			return ( String ) value;
		}
		else if (value.getClass().isArray())
		{
		  return convertArrayToString(value);
		}
		
		return value.toString();
	}

  /**
   * Object[] uses deepToString so nested arrays show their contents. Each primitive array type
   * needs its own Arrays overload.
   */
  private static String convertArrayToString(Object value)
  {
    if (value instanceof Object[]) 
    {
      return Arrays.deepToString((Object[]) value);
	  }
	  if (value instanceof boolean[]) 
	  {
	    return Arrays.toString((boolean[]) value);
	  }
	  if (value instanceof byte[]) 
	  {
	    return Arrays.toString((byte[]) value);
	  }
	  if (value instanceof short[]) 
	  {
	    return Arrays.toString((short[]) value);
	  }
	  if (value instanceof char[]) 
	  {
	    return Arrays.toString((char[]) value);
	  }
	  if (value instanceof int[]) 
	  {
	    return Arrays.toString((int[]) value);
	  }
	  if (value instanceof long[]) 
	  {
	    return Arrays.toString((long[]) value);
	  }
	  if (value instanceof float[]) 
	  {
	    return Arrays.toString((float[]) value);
	  }
	  if (value instanceof double[]) 
	  {
	    return Arrays.toString((double[]) value);
	  }
	  
	  // should not be reachable
	  return value.toString();
  }

  /**
   * Picks the target by class name, which is "int" for the primitive and "java.lang.Integer" for
   * the wrapper. An unknown name returns the value unchanged. The int, long, short and byte
   * targets narrow the value as their converters do.
   */
  static Number convertNumber(String typeName, Number value)
  {
    if(int.class.getName().equals(typeName) ||
        Integer.class.getName().equals(typeName))
    {
      return convertToInt(value);
    }
    else if(long.class.getName().equals(typeName) ||
        Long.class.getName().equals(typeName))
    {
      return convertToLong(value);
    }
    else if(short.class.getName().equals(typeName) ||
        Short.class.getName().equals(typeName))
    {
      return convertToShort(value);
    }
    else if(byte.class.getName().equals(typeName) ||
        Byte.class.getName().equals(typeName))
    {
      return convertToByte(value);
    }
    else if(float.class.getName().equals(typeName) ||
        Float.class.getName().equals(typeName))
    {
      return convertToFloat(value);
    }
    else if(double.class.getName().equals(typeName) ||
        Double.class.getName().equals(typeName))
    {
      return convertToDouble(value);
    }
    else if(BigDecimal.class.getName().equals(typeName))
    {
      return new BigDecimal(value.toString());
    }
    else if(BigInteger.class.getName().equals(typeName))
    {
      // Going through BigDecimal drops any fraction, so 2.5 becomes 2.
      return new BigDecimal(value.toString()).toBigInteger();
    }
    else
    {
      return value;
    }
  }
  
  /**
   * Constructs an empty collection of a certain type using the current type
   * as a starting point if possible.
   */
  private static Collection<?> createCollection(Class<? extends Collection> currentType, Class<?> expectedType, int len) 
  {
    // The current type is reused only when it is a subtype of the expected type and has an
    // accessible no-arg constructor; otherwise a concrete expected type is instantiated, a sorted
    // set gets a TreeSet, another Set a LinkedHashSet, a Queue a LinkedList and anything else an
    // ArrayList.
    if (currentType != null && expectedType.isAssignableFrom(currentType)) 
    {
      try
      {
        return currentType.newInstance();
      } 
      catch (InstantiationException | IllegalAccessException e) 
      {
      }             
    }
    // A concrete expected type is still tried when the current type could not be reused.
    if (!expectedType.isInterface() && !Modifier.isAbstract(expectedType.getModifiers()))
    {
      try
      {
        return (Collection<?>) expectedType.newInstance();
      }
      catch (InstantiationException | IllegalAccessException e)
      {
      }
    }
    // SortedSet is tested before Set because every SortedSet is also a Set. A TreeSet needs
    // mutually comparable elements.
    if (SortedSet.class.isAssignableFrom(expectedType))
    {
      return new TreeSet<Object>();
    }
    if (Set.class.isAssignableFrom(expectedType)) 
    {
      return new LinkedHashSet<Object>(len);
    }
    if (Queue.class.isAssignableFrom(expectedType))
    {
      return new LinkedList<Object>();
    }
    return new ArrayList<Object>(len);
  }
  
  /**
   * Removes enclosing quotes from a string.
   */
  private static String removeQuotes(String value)
  {
    // Trims the string and drops a leading single or double quote if there is one, then drops a
    // trailing quote only when a leading one was found. The two quote characters need not match.
    // Example: "\"42\"" and "\"42" both give 42, while "42\"" is left unchanged.
    value = value.trim();
    if (value.length() > 0)
    {
      char quote = value.charAt(0);
      boolean hasOpen = quote == '\"' || quote == '\'';
      quote = value.charAt(value.length() - 1);
      boolean hasClose = hasOpen && (quote == '\"' || quote == '\'');
      if (hasOpen || hasClose)
      {
        value = value.substring(hasOpen ? 1 : 0, hasClose ? value.length() - 1 : value.length());
      }
    }
    return value;
  }				
  
  /**
   * Returns a number based on a correctly formatted string representation of it.
   */
  public static Number parseNumber( String numberStr )
  {
    // Only these exact spellings are special; "nan" or "+Infinity" go on to BigDecimal, which
    // rejects them.
    if( NEGATIVE_INFINITY.equals( numberStr ))
    {
      return Double.NEGATIVE_INFINITY;
    }
    if( POSITIVE_INFINITY.equals( numberStr ))
    {
      return Double.POSITIVE_INFINITY;
    }
    if( NAN.equals( numberStr ))
    {
      return Double.NaN;
    }

    // stripTrailingZeros gives values like "5.00" or "1E+3" a scale of zero or less, so they count
    // as integral. Example: "5.00" gives Integer 5, "3000000000" gives Long, and "1e20" gives
    // BigInteger.
    BigDecimal bd = new BigDecimal( numberStr );
    bd = bd.stripTrailingZeros();
    if( bd.scale() <= 0 )
    {
      if( bd.compareTo( MAX_INT ) <= 0
          && bd.compareTo( MIN_INT ) >= 0 )
      {
        return bd.intValue();
      }
      else if( bd.compareTo( MAX_LONG ) <= 0
          && bd.compareTo( MIN_LONG ) >= 0 )
      {
        return bd.longValue();
      }
      return bd.toBigInteger();
    }

    // A fractional value within the finite double range becomes a Double only if Double.toString
    // gives back the input text, ignoring case. For example, "0.5" returns a Double, but "0.50"
    // prints back as "0.5" and returns the stripped BigDecimal 0.5.
    if( bd.compareTo( MAX_DOUBLE ) <= 0
        && bd.compareTo( MIN_DOUBLE ) >= 0 )
    {
      double d = bd.doubleValue();

      // make sure no precision is lost
      String strNew = Double.toString( d );
      if( numberStr.equalsIgnoreCase( strNew ))
      {
        return d;
      }
    }
    
    return bd;
  }

  /**
   * Returns the wrapper for a primitive class and null for anything else, including the wrapper
   * classes themselves.
   */
  Class<?> getPrimitiveType(Class<?> expectedClass)
  {
    return PRIMITIVE_TYPES.get(expectedClass);
  }
  
  /**
   * Resolves each metadata class name in order through the helper, giving the
   * outermost-to-innermost list that getCorrectValue expects. A load failure becomes an
   * IllegalArgumentException that keeps the cause.
   */
  public static List<Class<?>> findClasses(ParameterMetadata metadata, FunctionalItemHelper helper) 
  {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    for (String className :  metadata.getClasses()) 
    {
      try 
      {
        // A name starting with '*' has every '*' in it replaced, not just the first one.
        if (className.charAt(0) == '*') 
        {
          classes.add(helper.findClass(className.replace("*", Object.class.getName())));
        } 
        else 
        {
          classes.add(helper.findClass(className));
        }
      } 
      catch (ClassNotFoundException e) 
      {
        throw new IllegalArgumentException(" Can't load class " + className, e);
      }
    }
    return classes;
  }

}
