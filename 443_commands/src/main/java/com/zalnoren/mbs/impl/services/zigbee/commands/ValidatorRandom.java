package com.zalnoren.mbs.impl.services.zigbee.commands;

import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeEnumerationDescription;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;

/**
 * <code>ValidatorRandom</code> is a utility class used by the Sample ZigBee Validator to generate
 * random sample values for attributes based on given type and if given it's restrictions.
 *
 */

public final class ValidatorRandom {
  private ValidatorRandom() {}

  /** SecureRandom instance for generating random values */
  private static SecureRandom rand = new SecureRandom();

  public static Object getSampleValue(int type, Object minValue, Object maxValue) {
    return getSampleValue(null, type, minValue, maxValue);
  }

  public static Object getSampleValue(AttributeDescription attribute, Object minValue,
      Object maxValue) {
    return getSampleValue(attribute, attribute.getType(), minValue, maxValue);
  }

  /**
   * Generate sample value based on the given attribute's type and given min/max values if specified
   * @param attribute the attribute description
   * @param type the type for the value to be generated
   * @param minValue the minimal allowed value or {@code null} if none
   * @param maxValue the maximal allowed value or {@code null} if none
   * @return sample value of the specified type
   * @throws IllegalArgumentException this method throws this exception if {@code minValue} or
   *         {@code maxValue} are specified but they are not of the same type as the generated one
   */
  public static Object getSampleValue(AttributeDescription attribute, int type, Object minValue,
      Object maxValue) {
    // The cases below only set bitSize and default bounds and then break. The actual value is
    // generated after the switch.
    short bitSize = 0;

    switch (type) {
      case 0: {
        return null;
      }
      // The defaults apply only when minValue is null. If maxValue is set without a min, it is
      // replaced, and the resulting range starts at 0.
      case 24:
      case 32: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Integer(0);
          maxValue = new Integer(getRange(8));
        }
        // falls through
      }
      case 8:
      case 40: {
        bitSize = 8;
        break;
      }
      case 25:
      case 33:
      case 232:
      case 233: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Integer(0);
          maxValue = new Integer(getRange(16));
        }
        // falls through
      }
      case 9:
      case 41: {
        bitSize = 16;
        break;
      }
      case 26:
      case 34: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Integer(0);
          maxValue = new Integer(getRange(24));
        }
        // falls through
      }
      case 10:
      case 42: {
        bitSize = 24;
        break;
      }
      case 27: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Integer(0);
          maxValue = new Integer(getRange(32));
        }
        // falls through
      }
      case 11:
      case 43:
      case 234: {
        bitSize = 32;
        break;
      }
      case 28:
      case 36: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Long(0);
          maxValue = new Long(getLongRange(40));
        }
        // falls through
      }
      case 12:
      case 44: {
        bitSize = 40;
        break;
      }
      case 29:
      case 37: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Long(0);
          maxValue = new Long(getLongRange(48));
        }
        // falls through
      }
      case 13:
      case 45: {
        bitSize = 48;
        break;
      }
      case 30:
      case 38: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Long(0);
          maxValue = new Long(getLongRange(56));
        }
        // falls through
      }
      case 14:
      case 46: {
        bitSize = 56;
        break;
      }
      case 31: {
        // set default restrictions for the type if not specified
        if (minValue == null) {
          minValue = new Long(0);
          maxValue = new Long(getLongRange(64));
        }
        // falls through
      }
      case 15:
      case 47: {
        bitSize = 64;
        break;
      }
      case 16: {
        return rand.nextBoolean();
      }
      case 35: {
        // always generated as a long starting at 0
        minValue = new Long(0);
        maxValue = new Long(getRange(32));
        bitSize = 32;
        break;
      }
      case 39: {
        // If a BigInteger bound is given, it is returned as is rather than used as a limit on a
        // random value.
        if (minValue != null) {
          if (minValue instanceof BigInteger) {
            return minValue;
          } else {
            throw new IllegalArgumentException("Expected min/max value restrictions to be of " +
                "type BigInteger!");
          }
        } else if (maxValue != null) {
          if (maxValue instanceof BigInteger) {
            return maxValue;
          } else {
            throw new IllegalArgumentException("Expected min/max value restrictions to be of " +
                "type BigInteger!");
          }
        }

        // as there is no specific definition for this type
        // first generate a random integer value and then put it in BigInteger instance
        int bigInt = randomInt(32, rand);
        return new BigInteger(Integer.toString(bigInt));
      }
      case 48:
      case 49: {
        // the generated random string should be one of the keys
        // get the enumerated keys and pick one at random and return it
        if (attribute == null) {
          throw new IllegalArgumentException("Attribute description should be provided when " +
              "generating a value of type enum!");
        }

        // attribute must be an AttributeEnumerationDescription, or this cast throws
        // ClassCastException.
        Enumeration enumeration = ((AttributeEnumerationDescription)
            attribute).getEnumeratedKeys();

        if (enumeration == null) {
          throw new IllegalArgumentException("Metadata doesn't provide any keys for this " +
              "attribute of type enumeration!");
        } else {
          ArrayList keys = Collections.list(enumeration);
          // If the enumeration is empty, nextInt(0) throws IllegalArgumentException.
          return keys.get(rand.nextInt(keys.size()));
        }
      }
      case 56:
      case 57: {
        return randomFloat(minValue, maxValue, rand);
      }
      case 58: {
        return randomDouble(minValue, maxValue, rand);
      }
      // for any string type just return any string value
      case 65:
      case 66:
      case 67:
      case 68: {
        return "test string";
      }
      case 224:
      case 225: {
        return new GregorianCalendar();
      }
      case 226: {
        // if there are no restrictions, generate a non-negative value up to 0xFFFFFFFE
        if (minValue == null) {
          minValue = new Long(0);
        }

        if (maxValue == null) {
          maxValue = new Long(4294967294L);
        }

        // bitSize is still 0 here, but it is not used because both bounds are now set.
        return randomLong(bitSize, minValue, maxValue, rand);
      }
      case 240: {
        byte[] ieeeAddress = new byte[8];
        rand.nextBytes(ieeeAddress);

        return ieeeAddress;
      }
      case 241: {
        byte[] securityKey = new byte[16];
        rand.nextBytes(securityKey);

        return securityKey;
      }
      default:
        throw new IllegalArgumentException("Unsupported type: " + type);
    }

    // at this point this would mean that any of the preceding cases was true
    // all of them are with defined bitSize, so we can use the defined
    // randomInteger() or randomLong() methods
    if (bitSize <= 32 && type != 35) {
      return randomInteger(bitSize, minValue, maxValue, rand);
    } else {
      return randomLong(bitSize, minValue, maxValue, rand);
    }
  }

  /**
   * Generates a random integer's member of a given bit size
   * @param bitSize the number of bits needed to represent the number
   * @param rand the {@link SecureRandom} instance to be used
   * @return the generated random {@code int}
   * @throws IllegalArgumentException if {@code bitSize} exceeds 32 bits (since java {@code int}
   *         is 32bit)
   */
  public static int randomInt(int bitSize, SecureRandom rand) {
    // make sure bitSize doesn't exceed 32
    if (bitSize > 32) {
      throw new IllegalArgumentException("bitSize can't exceed 32 (defined by java int)!");
    }

    // With 8 bits the result falls in 0..126, since nextInt excludes the bound of 127.
    return rand.nextInt(getRange(bitSize));
  }

  /**
   * Helper method to get the upper bound of the range of values of a given bitSize. For a bitSize
   * from 1 to 31 the method returns 2^(bitSize - 1) - 1, i.e. 1 for 1 bit and 127 for 8 bits; for
   * 32 bits it returns {@code Integer.MAX_VALUE - 1}.
   * @param bitSize the number of bits defining a range of values
   * @return the upper bound of the range for the given bit size
   */
  private static int getRange(int bitSize) {
    // Starts at 2 and shifts bitSize - 2 times, giving 2^(bitSize-1). For 8 bits that is 128, and
    // 127 after the final -1. For bitSize 1 no shift happens, so the result is 1.
    int range = 2;
    if (bitSize == 32) {
      // 2^32 doesn't fits in integer
      range = Integer.MAX_VALUE;
    } else {
      for (int i = 0; i < bitSize - 2; i++) {
        range <<= 1;
      }
    }

    return range - 1;
  }

  /**
   * Returns 2^(bitSize - 1) - 1 as a long, for bit sizes larger than an int can hold.
   * @param bitSize the number of bits defining a range of values, from 1 to 64
   * @return the upper bound of the range for the given bit size
   */
  private static long getLongRange(int bitSize) {
    return (1L << (bitSize - 1)) - 1;
  }

  /**
   * Checks the min and max values provided and based on them generates a random {@link Integer}.
   * The values are used as restrictions - the generated {@link Integer} starts at minValue and
   * lies within the distance between minValue and maxValue.
   * @param bitSize the number of bits needed to represent the number
   * @param minValue the lower limitation on the generated {@link Integer}
   * @param maxValue the upper limitation on the generated {@link Integer}
   * @param rand the {@link SecureRandom} instance to be used
   * @return the generated random integer
   * @throws IllegalArgumentException if neither of the given min and max values is an
   *         {@link Integer}
   */
  public static Integer randomInteger(int bitSize, Object minValue, Object maxValue,
      SecureRandom rand) {
    if (minValue == null && maxValue == null) {
      // With no bounds, the value is randomly made negative. For 8 bits the result falls in
      // -127..126.
      return new Integer(randomNegate(randomInt(bitSize, rand), rand));
    }
    if (minValue == null) {
      minValue = new Integer(-Integer.MAX_VALUE);
    }
    if (maxValue == null) {
      maxValue = new Integer(Integer.MAX_VALUE);
    }

    if (minValue instanceof Integer || maxValue instanceof Integer) {
      int min = ((Integer) minValue).intValue();
      int max = ((Integer) maxValue).intValue();

      // The result starts at min and lies within the distance between min and max.
      long range = Math.abs((long) max - min);

      return new Integer((int) (min + (long) (rand.nextDouble() * range)));
    } else {
      // neither value is an Integer
      throw new IllegalArgumentException("minValue and maxValue are expected to be of type" +
          " Integer!");
    }
  }

  /**
   * Checks the min and max values provided and based on them generates a random {@link Long} . The
   * values are used as restrictions - the generated {@link Long} starts at minValue and lies
   * within the distance between minValue and maxValue.
   * @param bitSize the number of bits needed to represent the number
   * @param minValue the lower limitation on the generated {@link Long}
   * @param maxValue the upper limitation on the generated {@link Long}
   * @param rand the {@link SecureRandom} instance to be used
   * @return the generated random long
   * @throws IllegalArgumentException if neither of the given min and max values is a {@link Long}
   */
  public static Long randomLong(int bitSize, Object minValue, Object maxValue,
      SecureRandom rand) {
    if (minValue == null && maxValue == null) {
      // if both restriction defined are null, just generate random long
      if (bitSize > 32) {
        // the first 32 bit's to be generated as a separate integer
        long firstPart = (long) randomInt(Integer.SIZE, rand);
        // the rest 32 (or less) bit's
        long secondPart = (long) randomInt(bitSize - Integer.SIZE, rand);

        // how many bits does it take to represent the number of the second part
        short bitsToShift = bitCount(secondPart);

        return new Long((firstPart << bitsToShift) + secondPart);
      } else {
        // it's not more then 32 - fits in an integer
        return new Long(randomNegate(randomInt(bitSize, rand), rand));
      }
    }
    if (minValue == null) {
      minValue = new Long(-Long.MAX_VALUE);
    }
    if (maxValue == null) {
      maxValue = new Long(Long.MAX_VALUE);
    }

    if (minValue instanceof Long || maxValue instanceof Long) {
      long min = ((Long) minValue).longValue();
      long max = ((Long) maxValue).longValue();

      long range = Math.abs(max - min);

      // A range of Integer.MAX_VALUE or more, including overflow from very far-apart bounds, takes
      // the scaled nextLong path.
      if (range < Integer.MAX_VALUE) {
        // if range is small enough, to fit into integer - use nextInt(n)
        return new Long(min + rand.nextInt((int) range));
      } else {
        // if range is too big, divide range by Long.MAX_VALUE to get the percentage
        // then rand.nextLong() * percentage and add min, so it's added to the min
        double multiplier = range / (double) Long.MAX_VALUE;
        // the sign bit of nextLong is cleared, so this result does not fall below min.
        return new Long((long) (min + (rand.nextLong() >>> 1) * multiplier));
      }
    } else {
      // neither value is a Long
      throw new IllegalArgumentException("minValue and maxValue are expected to be of type" +
          " Long!");
    }
  }

  /**
   * Checks the min and max values provided and based on them generates a random {@link Float} . The
   * values are used as restrictions - the generated {@link Float} starts at minValue. The method
   * also deals with negative values.
   * @param minValue the lower limitation on the generated {@link Float}
   * @param maxValue the upper limitation on the generated {@link Float}
   * @param rand the {@link SecureRandom} instance to be used
   * @return the generated {@link Float}
   * @throws IllegalArgumentException if neither of the given min and max values is a {@link Float}
   */
  public static Float randomFloat(Object minValue, Object maxValue, SecureRandom rand) {
    if (minValue == null && maxValue == null) {
      // if both restriction defined are null, just generate random float
      // use nextBoolean() to make it negative or not randomly
      float result = rand.nextFloat();
      if (rand.nextBoolean()) {
        result *= -1;
      }

      return new Float(result);
    }
    if (minValue == null) {
      minValue = new Float(-Float.MAX_VALUE);
    }
    if (maxValue == null) {
      maxValue = new Float(Float.MAX_VALUE);
    }

    if (minValue instanceof Float || maxValue instanceof Float) {
      float min = ((Float) minValue).floatValue();
      float max = ((Float) maxValue).floatValue();

      float range = Math.abs(max - min);

      // multiply the given range by rand.nextFloat(), a random number from 0 to 1,
      // and add it to the min value
      return new Float(min + rand.nextFloat() * range);
    } else {
      // neither value is a Float
      throw new IllegalArgumentException("minValue and maxValue are expected to be of type" +
          " Float!");
    }
  }

  /**
   * Checks the min and max values provided and based on them generates a random {@link Double} . The
   * values are used as restrictions - the generated {@link Double} starts at minValue. The method
   * also deals with negative values.
   * @param minValue the lower limitation on the generated {@link Double}
   * @param maxValue the upper limitation on the generated {@link Double}
   * @param rand the {@link SecureRandom} instance to be used
   * @return the generated {@link Double}
   * @throws IllegalArgumentException if neither of the given min and max values is a {@link Double}
   */
  public static Double randomDouble(Object minValue, Object maxValue, SecureRandom rand) {
    if (minValue == null && maxValue == null) {
      // if both restriction defined are null, just generate random double
      // use nextBoolean() to make it negative or not randomly
      double result = rand.nextDouble();
      if (rand.nextBoolean()) {
        result *= -1;
      }

      return new Double(result);
    }
    if (minValue == null) {
      minValue = new Double(-Double.MAX_VALUE);
    }
    if (maxValue == null) {
      maxValue = new Double(Double.MAX_VALUE);
    }

    if (minValue instanceof Double || maxValue instanceof Double) {
      double min = ((Double) minValue).doubleValue();
      double max = ((Double) maxValue).doubleValue();

      double range = Math.abs(max - min);

      // multiply the given range by rand.nextDouble(), a random number from 0 to 1,
      // and add it to the min value
      return new Double(min + rand.nextDouble() * range);
    } else {
      // neither value is a Double
      throw new IllegalArgumentException("minValue and maxValue are expected to be of type" +
          " Double!");
    }
  }

  /**
   * Uses {@link SecureRandom#nextBoolean()} and if it returns true, negates the given number
   * @param number the number to negate
   * @param rand the instance of {@link SecureRandom} to call {@code nextBoolean()} on
   * @return the negated number or the given number, depending on whether rand.nextBoolean()
   *         returned true or false respectively
   */
  private static int randomNegate(int number, SecureRandom rand) {
    if (rand.nextBoolean()) {
      // increment before negating, so that 0 becomes -1
      ++number;
      number *= -1;
    }

    return number;
  }

  /**
   * Counts the number of bits needed to represent a number.
   * @param number the number to count the bits of
   * @return number of bits that the number has
   */
  private static short bitCount(long number) {
    short count = 0;
    // The unsigned shift ends the loop for negative numbers too, after 64 steps.
    while (number != 0) {
      ++count;
      number = number >>> 1;
    }

    return count;
  }
}
