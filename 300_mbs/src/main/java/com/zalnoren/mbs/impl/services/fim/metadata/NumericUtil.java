/*
 * Resolves the lower bound, upper bound, step and parsed constant values for numeric properties.
 * It supports the primitive number types, their wrappers, BigDecimal and BigInteger. parseMin,
 * parseMax and parseStep follow one pattern: a null or empty constant string selects a per-type
 * default, and any other string goes to parseNumber, which converts it with the matching valueOf
 * method or constructor. Other types, including char and boolean, end in IllegalArgumentException.
 * isNumeric and verifyNumericType are separate type checks, and parseFakeEnum turns the EnumConst
 * entries of an Enum annotation into metadata, rejecting repeated entries.
 */
package com.zalnoren.mbs.impl.services.fim.metadata;

import com.zalnoren.mbs.services.fim.annotations.EnumConst;
import com.zalnoren.mbs.services.fim.metadata.EnumConstMetadata;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
final class NumericUtil {
  private static final Short MIN_S = Short.MIN_VALUE;
  private static final Integer MIN_I = new Integer(Integer.MIN_VALUE);
  private static final Long MIN_L = new Long(Long.MIN_VALUE);
  /**
   * Floating-point minimums default to negative infinity rather than -MAX_VALUE, so an unset lower
   * bound is fully open for float and double.
   */
  private static final Float MIN_F = new Float(Float.NEGATIVE_INFINITY);
  private static final Double MIN_D = new Double(Double.NEGATIVE_INFINITY);
  /**
   * BigInteger and BigDecimal have no natural limits, so their unset bounds fall back to the long
   * range, Long.MIN_VALUE to Long.MAX_VALUE.
   */
  private static final BigInteger MIN_BI = BigInteger.valueOf(Long.MIN_VALUE);
  private static final BigDecimal MIN_BD = new BigDecimal(Long.MIN_VALUE);
  
  private static final Short MAX_S = Short.MAX_VALUE;
  private static final Integer MAX_I = new Integer(Integer.MAX_VALUE);
  private static final Long MAX_L = new Long(Long.MAX_VALUE);
  private static final Float MAX_F = new Float(Float.POSITIVE_INFINITY);
  private static final Double MAX_D = new Double(Double.POSITIVE_INFINITY);
  private static final BigInteger MAX_BI = BigInteger.valueOf(Long.MAX_VALUE);
  private static final BigDecimal MAX_BD = new BigDecimal(Long.MAX_VALUE);
  
  /**
   * Floating and BigDecimal types default to a step of 0.1, while integral types default to 1.
   */
  private static final Float STEP_F = new Float(0.1f);
  private static final Double STEP_D = new Double(0.1d);
  /**
   * Built from the string "0.1" so the step is exactly one tenth, not the binary approximation
   * that new BigDecimal(0.1d) would give.
   */
  private static final BigDecimal STEP_BD = new BigDecimal("0.1");
  
  /*
   * no instances
   */
  private NumericUtil() {
  }
  
  /**
   * Classes are compared by identity, so Number itself, AtomicInteger or a subclass of BigDecimal
   * returns false; a primitive counts unless it is char, boolean or void.
   */
  public static boolean isNumeric(Class<?> returnType) {
    if (returnType.isPrimitive()) {
      return returnType != Character.TYPE && returnType
          != Boolean.TYPE && returnType != Void.TYPE;
    }
    
    return returnType == Integer.class || returnType == Long.class || 
        returnType == Short.class || returnType == Byte.class || 
        returnType == Float.class || returnType == Double.class || 
        returnType == BigDecimal.class || returnType == BigInteger.class;
  }
  
  /**
   * The return type matches the requested type, e.g. parseMax(short.class, null) gives Short 32767
   * and parseMax(int.class, "100") gives Integer 100.
   */
  public static Number parseMax(Class<?> potentialNumericType, String constantValue) {
    // Only null and "" select the default; a blank string such as " " is not treated as empty and
    // goes to parseNumber.
    if (constantValue == null || constantValue.length() == 0) {
      if (potentialNumericType.isPrimitive()) {
        if (potentialNumericType == Integer.TYPE) {
          return MAX_I;
        } else if (potentialNumericType == Long.TYPE) {
          return MAX_L;
        } else if (potentialNumericType == Short.TYPE) {
          return MAX_S;
        } else if (potentialNumericType == Byte.TYPE) {
          // Returning the byte constant where Number is expected boxes it to a Byte, keeping the
          // result's class equal to the requested type.
          return Byte.MAX_VALUE;
        } else if (potentialNumericType == Float.TYPE) {
          return MAX_F;
        } else if (potentialNumericType == Double.TYPE) {
          return MAX_D;
        }
        
        // Reached for primitive char, boolean and void, which have no numeric default.
        throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
      }
      
      if (potentialNumericType == Integer.class) {
        return MAX_I;
      } else if (potentialNumericType == Long.class) {
        return MAX_L;
      } else if (potentialNumericType == Short.class) {
        return MAX_S;
      } else if (potentialNumericType == Byte.class) {
        return Byte.MAX_VALUE;
      } else if (potentialNumericType == Float.class) {
        return MAX_F;
      } else if (potentialNumericType == Double.class) {
        return MAX_D;
      } else if (potentialNumericType == BigDecimal.class) {
        return MAX_BD;
      } else if (potentialNumericType == BigInteger.class) {
        return MAX_BI;
      }
      
    } else {
      return parseNumber(potentialNumericType, constantValue);
    }

    // Reached only for a non-primitive type outside the eight supported classes when no constant
    // was given.
    throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
  }
  
  /**
   * Defaults are 1 in the requested type for integral types, 0.1 for floating types and
   * BigDecimal, and BigInteger.ONE for BigInteger.
   */
  public static Number parseStep(Class<?> potentialNumericType, String constantValue) {
    if (constantValue == null || constantValue.length() == 0) {
      if (potentialNumericType.isPrimitive()) {
        if (potentialNumericType == Integer.TYPE) {
          return 1;
        } else if (potentialNumericType == Long.TYPE) {
          return 1l;
        } else if (potentialNumericType == Short.TYPE) {
          // The cast makes autoboxing produce a Short; without it the literal would box to an
          // Integer and the step's class would not match the property type.
          return (short) 1;
        } else if (potentialNumericType == Byte.TYPE) {
          return (byte) 1;
        } else if (potentialNumericType == Float.TYPE) {
          return STEP_F;
        } else if (potentialNumericType == Double.TYPE) {
          return STEP_D;
        }
        
        throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
      }
      
      if (potentialNumericType == Integer.class) {
        return 1;
      } else if (potentialNumericType == Long.class) {
        return 1l;
      } else if (potentialNumericType == Short.class) {
        return (short) 1;
      } else if (potentialNumericType == Byte.class) {
        return (byte) 1;
      } else if (potentialNumericType == Float.class) {
        return STEP_F;
      } else if (potentialNumericType == Double.class) {
        return STEP_D;
      } else if (potentialNumericType == BigDecimal.class) {
        return STEP_BD;
      } else if (potentialNumericType == BigInteger.class) {
        return BigInteger.ONE;
      }
      
    } else {
      return parseNumber(potentialNumericType, constantValue);
    }

    throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
  }
  
  /**
   * Mirrors parseMax with the lower limits, so parseMin(byte.class, "") gives Byte -128.
   */
  public static Number parseMin(Class<?> potentialNumericType, String constantValue) {
    if (constantValue == null || constantValue.length() == 0) {
      if (potentialNumericType.isPrimitive()) {
        if (potentialNumericType == Integer.TYPE) {
          return MIN_I;
        } else if (potentialNumericType == Long.TYPE) {
          return MIN_L;
        } else if (potentialNumericType == Short.TYPE) {
          return MIN_S;
        } else if (potentialNumericType == Byte.TYPE) {
          return Byte.MIN_VALUE;
        } else if (potentialNumericType == Float.TYPE) {
          return MIN_F;
        } else if (potentialNumericType == Double.TYPE) {
          return MIN_D;
        }
        
        throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
      }
      
      if (potentialNumericType == Integer.class) {
        return MIN_I;
      } else if (potentialNumericType == Long.class) {
        return MIN_L;
      } else if (potentialNumericType == Short.class) {
        return MIN_S;
      } else if (potentialNumericType == Byte.class) {
        return Byte.MIN_VALUE;
      } else if (potentialNumericType == Float.class) {
        return MIN_F;
      } else if (potentialNumericType == Double.class) {
        return MIN_D;
      } else if (potentialNumericType == BigDecimal.class) {
        return MIN_BD;
      } else if (potentialNumericType == BigInteger.class) {
        return MIN_BI;
      }
      
    } else {
      return parseNumber(potentialNumericType, constantValue);
    }

    throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
  }
  
  /**
   * Yields null when the annotation lists no constants, a singleton list for one, and otherwise an
   * unmodifiable list in declaration order.
   */
  public static List<EnumConstMetadata> parseFakeEnum(
      com.zalnoren.mbs.services.fim.annotations.Enum elemsAnno) {
    EnumConst[] elements = elemsAnno.value();
    if (elements.length == 0) {
      // Callers receive null here, not an empty list, and must check for it.
      return null;
      
    } else if (elements.length == 1) {
      // With one entry no duplicate check is needed.
      return Collections.singletonList(new EnumConstMetadata(elements[0].name(),
          elements[0].value()));
    }
    
    List<EnumConstMetadata> enumConstants = new ArrayList<EnumConstMetadata>(elements.length);
      
    for (int i = 0; i < elements.length; i++) {
      EnumConstMetadata element = new EnumConstMetadata(elements[i].name(),
          elements[i].value());
      
      // Duplicates are found with a linear contains scan using EnumConstMetadata equality, so n
      // entries cost about n²/2 comparisons; the first repeat aborts the whole parse.
      if (enumConstants.contains(element)) {
        throw new IllegalArgumentException("Duplicated @EnumConst value " + 
                "'" + element.getValue() + "'");
      }
      
      enumConstants.add(element);
    }
    
    return Collections.unmodifiableList(enumConstants);
  }
  
  /**
   * Checks accessibility only, not numeric-ness: primitives always pass, reference types must be
   * public, and input types must also be concrete, so Number.class passes for output but is
   * rejected for input as abstract.
   */
  public static void verifyNumericType(Class<?> potentialNumericType, boolean forInput) {
    if (potentialNumericType.isPrimitive()) {
      return;
    }
    
    int mods = potentialNumericType.getModifiers();
    if (! Modifier.isPublic(mods)) {
      throw new IllegalArgumentException("Numeric types " + potentialNumericType +
          " must be public");
    }
    if (forInput && Modifier.isAbstract(mods)) {
      throw new IllegalArgumentException("Numeric type " + potentialNumericType +
          " cannot be abstract");
    }
  }
  
  /**
   * Integral parsers reject out-of-range text, e.g. Byte.valueOf("200") throws
   * NumberFormatException, while Float.valueOf("1e40") yields positive infinity rather than
   * failing.
   */
  public static Number parseNumber(Class<?> potentialNumericType, String value) {
    if (potentialNumericType.isPrimitive()) {
      if (potentialNumericType == Integer.TYPE) {
        return Integer.valueOf(value);
      } else if (potentialNumericType == Long.TYPE) {
        return Long.valueOf(value);
      } else if (potentialNumericType == Short.TYPE) {
        return Short.valueOf(value);
      } else if (potentialNumericType == Byte.TYPE) {
        return Byte.valueOf(value);
      } else if (potentialNumericType == Float.TYPE) {
        return Float.valueOf(value);
      } else if (potentialNumericType == Double.TYPE) {
        return Double.valueOf(value);
      }
      
      throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
    }
    
    if (potentialNumericType == Integer.class) {
      return Integer.valueOf(value);
    } else if (potentialNumericType == Long.class) {
      return Long.valueOf(value);
    } else if (potentialNumericType == Short.class) {
      return Short.valueOf(value);
    } else if (potentialNumericType == Byte.class) {
      return Byte.valueOf(value);
    } else if (potentialNumericType == Float.class) {
      return Float.valueOf(value);
    } else if (potentialNumericType == Double.class) {
      return Double.valueOf(value);
    } else if (potentialNumericType == BigDecimal.class) {
      return new BigDecimal(value);
    } else if (potentialNumericType == BigInteger.class) {
      return new BigInteger(value);
    }
    
    throw new IllegalArgumentException("Unsupported numeric type " + potentialNumericType);
  }
  
}
