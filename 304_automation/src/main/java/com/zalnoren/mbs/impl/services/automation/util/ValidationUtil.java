package com.zalnoren.mbs.impl.services.automation.util;

import com.zalnoren.mbs.services.automation.ParameterMetadata;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This class holds all the customized validation that is run by the Automation service.
 */
public final class ValidationUtil
{

	private ValidationUtil()
	{
	}

	
	/**
	 * Finds the innermost type of the class list containing the type hierarchy
	 * of the argument.
	 * @param metadata
	 */
	public static String getInnerClass(ParameterMetadata metadata)
	{
	  List<String> classes = metadata.getClasses();
	  // The last entry of the class list is the innermost element type; the list must not be
	  // empty.
	  return classes.get(classes.size() - 1);
	}
	
	/**
	 * Validates a value against the metadata of an argument.
	 * An exception is thrown if it is not within the defined limits.
	 * @param inputMetadata
	 * @param value
	 */
	public static void validateAgainstMetadata(ParameterMetadata inputMetadata, Object value)
	{
		switch (inputMetadata.getType())
		{
		case GENERIC:
			validateAgainstPattern(value, inputMetadata.getPattern());
			break;
		case ENUM:
			validateAgainstOptions(value, inputMetadata.getOptions());
			break;
		case NUMERIC:
			validateAgainstMinMaxStep(value, getInnerClass(inputMetadata), inputMetadata.getMin(), inputMetadata.getMax(), inputMetadata.getStep());
			break;
		default:
			break;
		}
	}

	/**
	 * Validates a value against the metadata of an argument.
	 * An exception is thrown if it is not considered a valid range.
	 * Note that for null values no operation is taken.
	 * @param value
	 * @param clazz 
	 * @param min
	 * @param max
	 * @param step 
	 */
	private static void validateAgainstMinMaxStep(Object value, String clazz, Number min, Number max, Number step)
	{
	  // The check is skipped unless min, max and step are all set, and also for a null value.
	  if(value != null && min != null && max != null && step != null)
		{
			if (value instanceof Number)
			{
				boolean isValid = true;
				try
				{
				  final Number number = TypeConverter.convertNumber(clazz, (Number) value);
	        // Values equal to min or max pass right away, so the bounds are accepted even when
	        // they are not reached by whole steps.
	        if( com.zalnoren.mbs.services.fim.util.TypeUtil.compareTo(min, number) == 0 
	            || com.zalnoren.mbs.services.fim.util.TypeUtil.compareTo(max, number) == 0 )
	        {
	          // early exit - metadata ranges are inclusive;
	          return;
	        }
          // Number must fit between min and max on the step grid: checked once from number up to
          // max and once from min up to number.
          isValid = TypeUtil.isValidNumericRange(clazz, number, max, step)
              && TypeUtil.isValidNumericRange(clazz, min, number, step);
        }
        catch(IllegalArgumentException e)
        {
          // A conversion or range failure counts as an invalid value, not as a separate error.
          isValid = false;
        }
				
				if (!isValid)
				{
	        throw new IllegalArgumentException("Value '"
                + value + "' is not or can't be defined as a part of "
                + "the valid numeric values");
				}
			}
			else
			{
			  // Containers are checked element by element, recursively; any other non-number value
			  // is rejected.
			  Collection<Object> values = getNestedValues(value);
			  if(values == null)
			  {
			    throw new IllegalArgumentException("Value '"
			        + value + "' is not or can't be defined as a part of "
			        + "the valid numeric values");
			  }
			  for (Object nestedValue : values)
			  {
			    validateAgainstMinMaxStep(nestedValue, clazz, min, max, step);
			  }
			}
		}
	}

	/**
	 * Validates a value against the pattern metadata of an argument.
	 * An exception is thrown if it does not match the required pattern.
   * Note that for null values no operation is taken.
	 * @param value
	 * @param pattern
	 */
	private static void validateAgainstPattern(Object value, String pattern)
	{
    if(value != null && pattern != null)
    {
      // A String that matches passes. Any other value is checked through its nested elements, and
      // a non-container that does not match is rejected.
      if(value instanceof String && ((String) value).matches(pattern))
      {
          return;
      }
      
      final Collection<Object> values = getNestedValues(value);
      if (values == null)
      {
          throw new IllegalArgumentException("Value '" + value + "' does not match the pattern '" + pattern + "'");
      }

      for (Object nestedValue : values)
      {
          validateAgainstPattern(nestedValue, pattern);
      }
    }
	}

	/**
	 * Validates a value against the options metadata of an argument.
	 * An exception is thrown if it is not one of the options.
   * Null values are never valid options.
	 * @param value
	 * @param options
	 */
	private static void validateAgainstOptions(Object value, List<String> options)
	{
	  if(value == null)
	  {
	    throw new IllegalArgumentException("Value 'null' is not a valid option");
	  }
	  
		// Options are compared as strings, so a non-String scalar such as an enum constant or a
		// number is never accepted.
		if(value instanceof String && options.contains(value))
		{
				return;
		}
		
		Collection<Object> values = getNestedValues(value);
		if (values == null)
		{
			throw new IllegalArgumentException("Value '"
						+ value + "' is not specified in options '"
						+ options + "'");
		}
		
		for (Object nestedValue : values)
		{
			validateAgainstOptions(nestedValue, options);
		}
	}

	/**
	 * Finds and returns the all the values that are stored by a container 
	 * value depending on the container type.
	 * @param object
	 */
	private static Collection<Object> getNestedValues(Object object)
	{
		if (object instanceof Collection)
		{
			return ( Collection<Object> ) object;
			
		}

		if (object instanceof Map)
		{
			return (( Map<?, Object> ) object).values();
			
		}
		
		if (object.getClass().isArray())
		{
			int len = Array.getLength(object);
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < len; i ++)
			{
				list.add(Array.get(object, i));
			}
			return list;
		}
		return null;

	}
	
  /**
   * Checks the compatibility between types represented by the provided classes.
   * Cases when the check passes are: 
   * <ul>
   *  <li>The value class is assignable to the expected class</li>
   *  <li>Both classes are container types convertible to each other</li>
   * </ul>
   * 
   * <p>
   * An exception is thrown if one of the constraints is not valid.
   * 
   * @param expectedClassName the binary name of the type or the object expected
   * @param valueClass the class of the type or the object provided
   */
  static void checkClassesCompatibility( String expectedClassName, Class<?> valueClass) throws ClassNotFoundException
  {
    Class<?> expectedClass = TypeUtil.getClassFromName(expectedClassName);
    
    if ( expectedClass.isAssignableFrom(valueClass) )
    {
      // Exact class match or subclass. 
      // For interface types also superclass. In this case it is the responsibility of the function to cast to the subtype.
      return;
    }
    else if( !areConvertibleContainerTypes(expectedClass, valueClass) )
    {
      throw new IllegalArgumentException("Cannot assign a value of type "
          + valueClass.getSimpleName() + " to type "
          + expectedClass.getSimpleName());
    }
  }

  /**
   * Checks if the two container-type classes can be assigned/converted to each one.
   * 
   * @param expectedClass
   * @param valueClass
   * @return returns a boolean indicating whether the collection/array-type classes are convertible
   */
  private static boolean areConvertibleContainerTypes( Class<?> expectedClass, Class<?> valueClass )
  {
    if( isCollectionType( expectedClass ) )
    {
      // An array can be given for a collection only if its elements are not themselves
      // collections.
      return isCollectionType( valueClass )
          || ( valueClass.isArray() && !isCollectionType( valueClass.getComponentType() ) );
    }
    else if( expectedClass.isArray() )
    {
      return isCollectionType( valueClass )
          || areCompatibleArrays( expectedClass, valueClass );
    }
    return false;
  }
  
  private static boolean areCompatibleArrays( Class<?> arrayClass, Class<?> clazz )
  {
    if ( !clazz.isArray() )
      return false;
    
    Class<?> class1 = arrayClass;
    Class<?> class2 = clazz;
    // Strips both array types by the same number of levels. Different depths leave one of them
    // still an array, which then usually fails the check below.
    while(class1.isArray() && class2.isArray())
    {
      // iterate down to the smallest component type of the two arrays
      class1 = class1.getComponentType();
      class2 = class2.getComponentType();
    }
    
    if( class1.isPrimitive() )
    {
      // Both sides use wrapper types, so int[] and Integer[] count as compatible.
      class1 = TypeUtil.PRIMITIVE_TYPES.get(class1.getName());
    }
    if ( class2.isPrimitive() )
    {
      class2 = TypeUtil.PRIMITIVE_TYPES.get(class2.getName());
    }
    return class1.isAssignableFrom(class2);
  }
  
  /**
   * Returns true if the given class is a class of a collection type.
   */
  private static boolean isCollectionType(Class<?> clazz)
  {
    return Collection.class.isAssignableFrom(clazz); 
  }
  
  
}
