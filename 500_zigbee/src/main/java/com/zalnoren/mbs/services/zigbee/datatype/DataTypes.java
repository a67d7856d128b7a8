/*
 * Defines the ZigBee Cluster Library data type identifiers and converts Java values to and from
 * their wire form. A value is usually checked with validate or extendedValidate and sized with
 * getOctetsPerType. It is then written by dataTypeToByteArray into a caller-sized array, or by
 * dataTypeToByteArrayStream onto a stream. parseValue reads it back into one slot of an Object
 * array and returns the next offset. Multi-byte numbers go through ByteUtils little endian
 * helpers, strings carry a one- or two-byte length prefix in a configurable charset, and the
 * encode and parse methods refuse container types. Static state set once at class load is shared
 * by all methods: the invalid-number table, the two default string charsets and an optional
 * logger.
 */
package com.zalnoren.mbs.services.zigbee.datatype;

import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.hash.HashIntObjS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/**
 * ZigBee Cluster Library data type identifiers together with helpers for validating Java values against a data type
 * and converting between Java values and their little endian byte representation.
 */
public final class DataTypes {

  /**
   * Private so that the class, whose members are all static, cannot be instantiated.
   */
  private DataTypes() {}
  /* PUBLIC CONSTANTS */

  // Note: new types should be added in DataTypes.validate as well.

  // no data
  public static final int NULL = 0;

  /**
   * 8 bits (1 byte) data type.
   */
  public static final int DATA_8_BIT = 8;

  /**
   * 16 bits (2 bytes) data type.
   */
  public static final int DATA_16_BIT = 9;

  /**
   * 24 bits (3 bytes) data type.
   */
  public static final int DATA_24_BIT = 10;

  /**
   * 32 bits (4 bytes) data type.
   */
  public static final int DATA_32_BIT = 11;

  /**
   * 40 bits (5 bytes) data type.
   */
  public static final int DATA_40_BIT = 12;

  /**
   * 48 bits (6 bytes) data type.
   */
  public static final int DATA_48_BIT = 13;

  /**
   * 56 bits (7 bytes) data type.
   */
  public static final int DATA_56_BIT = 14;

  /**
   * 64 bits (8 bytes) data type.
   */
  public static final int DATA_64_BIT = 15;

  /**
   * Boolean data type (one byte).
   */
  public static final int BOOLEAN = 16;

  /**
   * 8 bits (1 byte) bitmap data type.
   */
  public static final int BITMAP_8_BIT = 24;

  /**
   * 16 bits (2 bytes) bitmap data type.
   */
  public static final int BITMAP_16_BIT = 25;

  /**
   * 24 bits (3 bytes) bitmap data type.
   */
  public static final int BITMAP_24_BIT = 26;

  /**
   * 32 bits (4 bytes) bitmap data type.
   */
  public static final int BITMAP_32_BIT = 27;

  /**
   * 40 bits (5 bytes) bitmap data type.
   */
  public static final int BITMAP_40_BIT = 28;

  /**
   * 48 bits (6 bytes) bitmap data type.
   */
  public static final int BITMAP_48_BIT = 29;

  /**
   * 56 bits (7 bytes) bitmap data type.
   */
  public static final int BITMAP_56_BIT = 30;

  /**
   * 64 bits (8 bytes) bitmap data type.
   */
  public static final int BITMAP_64_BIT = 31;

  /**
   * unsigned 8 bits (1 byte) integer data type.
   */
  public static final int UNSIGNED_8_BIT_INT = 32;

  /**
   * unsigned 16 bits / 2 bytes integer data type.
   */
  public static final int UNSIGNED_16_BIT_INT = 33;

  /**
   * unsigned 24 bits / 3 bytes integer data type.
   */
  public static final int UNSIGNED_24_BIT_INT = 34;

  /**
   * unsigned 32 bits / 4 bytes integer data type.
   */
  public static final int UNSIGNED_32_BIT_INT = 35;

  /**
   * unsigned 40 bits / 5 bytes integer data type.
   */
  public static final int UNSIGNED_40_BIT_INT = 36;

  /**
   * unsigned 48 bits / 6 bytes integer data type.
   */
  public static final int UNSIGNED_48_BIT_INT = 37;

  /**
   * unsigned 56 bits / 7 bytes integer data type.
   */
  public static final int UNSIGNED_56_BIT_INT = 38;

  /**
   * unsigned 64 bits / 8 bytes integer data type.
   */
  public static final int UNSIGNED_64_BIT_INT = 39;

  /**
   * signed 8 bits / 1 byte integer data type.
   */
  public static final int SIGNED_8_BIT_INT = 40;

  /**
   * signed 16 bits / 2 bytes integer data type.
   */
  public static final int SIGNED_16_BIT_INT = 41;

  /**
   * signed 24 bits / 3 bytes integer data type.
   */
  public static final int SIGNED_24_BIT_INT = 42;

  /**
   * signed 32 bits / 4 bytes integer data type.
   */
  public static final int SIGNED_32_BIT_INT = 43;

  /**
   * signed 40 bits / 5 bytes integer data type.
   */
  public static final int SIGNED_40_BIT_INT = 44;

  /**
   * signed 48 bits / 6 bytes integer data type.
   */
  public static final int SIGNED_48_BIT_INT = 45;

  /**
   * signed 56 bits / 7 bytes integer data type.
   */
  public static final int SIGNED_56_BIT_INT = 46;

  /**
   * signed 64 bits / 8 bytes integer data type.
   */
  public static final int SIGNED_64_BIT_INT = 47;

  /**
   * 8 bits (1 byte) enumeration data type.
   */
  public static final int ENUM_8_BIT = 48;

  /**
   * 16 bits (2 bytes) enumeration data type.
   */
  public static final int ENUM_16_BIT = 49;

  /**
   * 16 bits semi precision float data type.
   */
  public static final int SEMI_PRECISION = 56;

  /**
   * 32 bits single precision float data type.
   */
  public static final int SINGLE_PRECISION = 57;

  /**
   * 64 bits double precision float data type.
   */
  public static final int DOUBLE_PRECISION = 58;

  /**
   * Length-prefixed string types: the short forms put a one-byte length before the encoded bytes
   * and the long forms a two-byte little endian length. The char forms use the char-string charset
   * and the octet forms the octet-string charset.
   */
  public static final int OCTET_STRING = 65;
  public static final int CHAR_STRING = 66;
  public static final int LONG_OCTET_STRING = 67;
  public static final int LONG_CHAR_STRING = 68;

  /**
   * Container types: validate only checks their outer Java type (Object[], Set or List),
   * getOctetsPerType returns -1 for them, and both byte encoders throw for them.
   */
  public static final int ARRAY = 72;
  public static final int STRUCTURE = 76;
  public static final int SET = 80;
  public static final int BAG = 81;

  // Time
  public static final int TIME_OF_DAY = 224;
  /**
   * DATE and TIME_OF_DAY are four single bytes each on the wire and a GregorianCalendar in Java.
   */
  public static final int DATE = 225;
  /**
   * UTC_TIME is a four-byte unsigned count of seconds, held in Java as a Long and checked against
   * the unsigned 32-bit range.
   */
  public static final int UTC_TIME = 226;

  // Identifier
  public static final int CLUSTER_ID = 232;
  /**
   * The attribute identifier data type.
   */
  public static final int ATTRIBUTE_ID = 233;
  /**
   * BACNET_OID is accepted by validate and isTypeSupported, sized at four octets and decoded by
   * stringToType, but both byte encoders and parseValue throw for it.
   */
  public static final int BACNET_OID = 234;

  /**
   * 8 byte EUI64 IEEE address.
   */
  public static final int IEEE_ADDRESS = 240;

  /**
   * 128 bit security key type.
   */
  public static final int SECURITY_KEY_128_BIT = 241;

  /**
   * If this data type is given as input paramater an exception is thrown.
   */
  public static final int UNKNOWN = 0xff;

  /**
   * 00:00:00 1 January of year 2000 in Java UTC milliseconds.
   */
  public static final long UTC_TIME_DIFF_MILLIS = 946684800000l;

  /**
   * 00:00:00 1 January of year 2000 in ZigBee UTC seconds.
   */
  public static final long UTC_TIME_DIFF_SECONDS = 946684800l;

  /**
   * Maps an integer type id to the value that marks "invalid" for that type: the all-ones pattern
   * for unsigned types and the most negative value for signed ones. Each entry's Java class
   * matches the wrapper that validate expects for that width: Integer, Long or BigInteger.
   */
  private static HashIntObjS invalidNumbers = new HashIntObjS(15);
  /**
   * Fallback charset, used when no property is set and when a configured or passed charset name is
   * not supported.
   */
  private static final String DEFAULT_ENCODING = "UTF-8";
  /**
   * Charset for OCTET_STRING and LONG_OCTET_STRING when the caller passes no override; set once in
   * the static block.
   */
  private static String octetStringEncoding;
  /**
   * Charset for CHAR_STRING and LONG_CHAR_STRING when the caller passes no override; set once in
   * the static block.
   */
  private static String charStringEncoding;
  /**
   * Stays null if creating the Log throws a RuntimeException.
   */
  private static Log log;

  static {
    // Unsigned entries hold the largest value of each width, e.g. 0xff for 8 bits. The 32- to
    // 56-bit ones are Long because those values do not fit in an int, and 64 bits needs a
    // BigInteger.
    invalidNumbers.put(DataTypes.UNSIGNED_8_BIT_INT, new Integer(0xff));
    invalidNumbers.put(DataTypes.UNSIGNED_16_BIT_INT, new Integer(0xffff));
    invalidNumbers.put(DataTypes.UNSIGNED_24_BIT_INT, new Integer(0xffffff));
    invalidNumbers.put(DataTypes.UNSIGNED_32_BIT_INT, new Long(0xffffffffl));
    invalidNumbers.put(DataTypes.UNSIGNED_40_BIT_INT, new Long(0xffffffffffl));
    invalidNumbers.put(DataTypes.UNSIGNED_48_BIT_INT, new Long(0xffffffffffffl));
    invalidNumbers.put(DataTypes.UNSIGNED_56_BIT_INT, new Long(0xffffffffffffffl));
    // validateU64 reads this entry back as its inclusive upper bound, so it doubles as the
    // unsigned 64-bit maximum.
    invalidNumbers.put(DataTypes.UNSIGNED_64_BIT_INT, new BigInteger("18446744073709551615"));

    // Signed entries hold the most negative value of each width, e.g. -0x80 = -128 for 8 bits. The
    // int literal 0x80000000 equals Integer.MIN_VALUE and 0x8000000000000000l equals
    // Long.MIN_VALUE, so they follow the same rule.
    invalidNumbers.put(DataTypes.SIGNED_8_BIT_INT, new Integer(-0x80));
    invalidNumbers.put(DataTypes.SIGNED_16_BIT_INT, new Integer(-0x8000));
    invalidNumbers.put(DataTypes.SIGNED_24_BIT_INT, new Integer(-0x800000));
    invalidNumbers.put(DataTypes.SIGNED_32_BIT_INT, new Integer(0x80000000));
    invalidNumbers.put(DataTypes.SIGNED_40_BIT_INT, new Long(-0x8000000000l));
    invalidNumbers.put(DataTypes.SIGNED_48_BIT_INT, new Long(-0x800000000000l));
    invalidNumbers.put(DataTypes.SIGNED_56_BIT_INT, new Long(-0x80000000000000l));
    invalidNumbers.put(DataTypes.SIGNED_64_BIT_INT, new Long(0x8000000000000000l));

    // Both charsets are resolved here once per class load, each defaulting to UTF-8, so a property
    // changed later does not affect this class.
    SecurityUtil security = new SecurityUtil (false);
    octetStringEncoding = security.getProperty("mbs.zigbee.datatypes.octet.string.encoding", DEFAULT_ENCODING);
    charStringEncoding = security.getProperty("mbs.zigbee.datatypes.char.string.encoding", DEFAULT_ENCODING);

    // A failure to create the logger is swallowed so that class loading still succeeds; log is
    // then null.
    try {
      log = new Log(DataTypes.class);
    } catch (RuntimeException e) {
      // no logging
    }

  }

  /**
   * Runs validate first, so the null, Java type and width rules apply before the bounds. Bounds
   * are checked only when value is a Number. A null bound is skipped and a non-Number bound is
   * rejected. Both sides are compared through longValue() and both bounds are inclusive. For
   * example, value 5 fails with minVal 10 and passes with maxVal 5.
   */
  public static void extendedValidate(Object value, Object minVal, Object maxVal, int type) throws ValidationException {
    validate(value, type);

    // Non-numeric values such as strings, calendars or byte arrays skip both bound checks,
    // whatever the bounds are.
    if (value instanceof Number) {
      if (minVal instanceof Number) {
        if (((Number)value).longValue() < ((Number)minVal).longValue()) {
          throw new ValidationException("Value of " + value + " is smaller than minimum value " + minVal + " for the parameter.");
        }
      } else if (minVal != null && !(minVal instanceof Number)){
        throw new ValidationException("Invalid min value java type! - " + minVal.getClass().getName());
      }

      if (maxVal instanceof Number) {
        if (((Number)value).longValue() > ((Number)maxVal).longValue()) {
          throw new ValidationException("Value of " + value + " exceeds maximum value " + maxVal + " for the parameter.");
        }
      } else if (maxVal != null && !(maxVal instanceof Number)){
        throw new ValidationException("Invalid max value java type!" + maxVal.getClass().getName());
      }
    }
  }

  /**
   * Validates if the data for a certain type is correct.
   *
   * @param value
   *          the given value.
   * @param type
   *          the given type.
   * @throws ValidationException
   *           if data is not correct
   */
  public static void validate(Object value, int type) throws ValidationException {
    /* check for null type */
    if (NULL == type) {
      // NULL is the only type that accepts a null value, and it accepts nothing else.
      if (null != value) {
        throw new ValidationException("NULL type maps to null object. Unacceptable value: " + value);
      }
      // no more validations
      return;
    } else {
      // Every other type rejects null before the switch, so the helpers below can call
      // value.getClass() in their messages without a null check.
      if (null == value) {
        throw new ValidationException("Null value is not applicable for type: " + typeToString(type));
      }
    }

    // Each case fixes the expected Java wrapper. Widths up to 24 bits, the 16-bit ids and the
    // 32-bit data, bitmap and signed types use Integer. Unsigned 32-bit, UTC_TIME and all 40- to
    // 64-bit types use Long, except unsigned 64 bits, which uses BigInteger.
    switch (type) {
      case BITMAP_8_BIT:
      case DATA_8_BIT:
        validateInteger(value, type, 8, false);
        break;

      case BITMAP_16_BIT:
      case DATA_16_BIT:
        validateInteger(value, type, 16, false);
        break;

      case BITMAP_24_BIT:
      case DATA_24_BIT:
        validateInteger(value, type, 24, false);
        break;

      case BITMAP_32_BIT:
      case DATA_32_BIT:
        // With a width of 32, validateInteger returns right after the type check, so any Integer
        // passes here.
        validateInteger(value, type, 32, true);
        break;

      case BITMAP_40_BIT:
      case DATA_40_BIT:
        validateLong(value, type, 40, false);
        break;

      case BITMAP_48_BIT:
      case DATA_48_BIT:
        validateLong(value, type, 48, false);
        break;

      case BITMAP_56_BIT:
      case DATA_56_BIT:
        validateLong(value, type, 56, false);
        break;

      // At 64 bits validateLong also stops after the type check, so the flag passed for
      // BITMAP_64_BIT and DATA_64_BIT makes no difference.
      case BITMAP_64_BIT:
        validateLong(value, type, 64, false);
        break;

      case DATA_64_BIT:
        validateLong(value, type, 64, true);
        break;

      // Only a Boolean is accepted; no numeric form of true or false passes.
      case BOOLEAN: {
        if (!(value instanceof Boolean)) {
          throw new ValidationException("Boolean Java type expected for type " + typeToString(type));
        }
        break;
      }

      case OCTET_STRING:
      // Short strings must have fewer than 0xFF characters and long ones fewer than 0xFFFF; see
      // validateString.
      case CHAR_STRING: {
        validateString(value, type, false);
        break;
      }
      case LONG_OCTET_STRING:
      case LONG_CHAR_STRING: {
        validateString(value, type, true);
        break;
      }

      // Only the outer Java type is checked here; the elements are not validated.
      case ARRAY:
      case STRUCTURE:
        if (!(value instanceof Object[])) {
          throw new ValidationException("Object[] Java type expected for type " + typeToString(type));
        }
        break;
      case SET:
        if (!(value instanceof Set)) {
          throw new ValidationException("Set Java type expected for type " + typeToString(type));
        }
        break;
      case BAG:
        if (!(value instanceof List)) {
          throw new ValidationException("List Java type expected for type " + typeToString(type));
        }
        break;

      // Enums follow the unsigned Integer rules for their width: 0..255 for 8 bits and 0..65535
      // for 16 bits.
      case ENUM_8_BIT: {
        validateInteger(value, type, 8, false);
        break;
      }

      case ENUM_16_BIT: {
        validateInteger(value, type, 16, false);
        break;
      }

      // Cluster and attribute ids are checked as unsigned 16-bit Integers, 0..65535.
      case CLUSTER_ID:
        validateInteger(value, type, 16, false);
        break;

      case ATTRIBUTE_ID:
        validateInteger(value, type, 16, false);
        break;

      // Checked as an unsigned 16-bit Integer, like the ids above.
      case BACNET_OID:
        validateInteger(value, type, 16, false);
        break;

      // An address must be a byte[] of exactly 8 bytes; its contents are not inspected.
      case IEEE_ADDRESS: {
        if (!(value instanceof byte[])) {
          throw new ValidationException("byte[] Java type expected for type " + typeToString(type));
        }
        byte[] addr = (byte[])value;
        if (addr.length != 8) {
          throw new ValidationException("Length of 8 expected for type " + typeToString(type));
        }
        break;
      }

      // A key must be a byte[] of exactly 16 bytes.
      case SECURITY_KEY_128_BIT: {
        if (!(value instanceof byte[])) {
          throw new ValidationException("byte[] Java type expected for type " + typeToString(type));
        }
        byte[] key = (byte[])value;
        if (key.length != 16) {
          throw new ValidationException("Length of 16 expected for type " + typeToString(type));
        }
        break;
      }

      // Any GregorianCalendar passes; the encoders decide which of its fields are used.
      case TIME_OF_DAY:
      case DATE:
        if (!(value instanceof GregorianCalendar)) {
          throw new ValidationException("GregorianCalendar Java type expected for type " + typeToString(type));
        }
        break;

      // UTC seconds must be a Long from 0 to 0xFFFFFFFF.
      case UTC_TIME:
        validateLong(value, type, 32, false);
        break;

      // SEMI_PRECISION also takes a Float; the narrowing to 16 bits happens in
      // ByteUtils.floatToSemiPrecision when encoding.
      case SEMI_PRECISION:
      case SINGLE_PRECISION:
        if (!(value instanceof Float)) {
          throw new ValidationException("Float Java type expected for type " + typeToString(type));
        }
        break;

      case DOUBLE_PRECISION:
        if (!(value instanceof Double)) {
          throw new ValidationException("Double Java type expected for type " + typeToString(type));
        }
        break;

      // Signed widths up to 32 bits take an Integer; for 8 bits the range is -128..127.
      case SIGNED_8_BIT_INT:
        validateInteger(value, type, 8, true);
        break;

      case SIGNED_16_BIT_INT:
        validateInteger(value, type, 16, true);
        break;

      case SIGNED_24_BIT_INT:
        validateInteger(value, type, 24, true);
        break;

      case SIGNED_32_BIT_INT:
        validateInteger(value, type, 32, true);
        break;

      case SIGNED_40_BIT_INT:
        validateLong(value, type, 40, true);
        break;

      case SIGNED_48_BIT_INT:
        validateLong(value, type, 48, true);
        break;

      case SIGNED_56_BIT_INT:
        validateLong(value, type, 56, true);
        break;

      case SIGNED_64_BIT_INT:
        validateLong(value, type, 64, true);
        break;

      case UNSIGNED_8_BIT_INT:
        validateInteger(value, type, 8, false);
        break;

      case UNSIGNED_16_BIT_INT:
        validateInteger(value, type, 16, false);
        break;

      case UNSIGNED_24_BIT_INT:
        validateInteger(value, type, 24, false);
        break;

      // Unsigned 32-bit values do not fit a signed int, so they are checked as Long from 0 to
      // 0xFFFFFFFF.
      case UNSIGNED_32_BIT_INT:
        validateLong(value, type, 32, false);
        break;

      case UNSIGNED_40_BIT_INT:
        validateLong(value, type, 40, false);
        break;

      case UNSIGNED_48_BIT_INT:
        validateLong(value, type, 48, false);
        break;

      case UNSIGNED_56_BIT_INT:
        validateLong(value, type, 56, false);
        break;

      // Delegates to validateU64, which requires a BigInteger.
      case UNSIGNED_64_BIT_INT:
        validateU64(value);
        break;

      // Unknown ids, UNKNOWN included, raise IllegalArgumentException rather than
      // ValidationException, so callers catching only ValidationException will not see them.
      default:
        throw new IllegalArgumentException("Unsupported type : " + type);
    }
  }

  /**
   * Checks that value is an Integer that fits in addSize bits. When positive is true the allowed
   * range is signed, [-2^(addSize-1), 2^(addSize-1)-1]; when false it is unsigned, [0,
   * 2^addSize-1]. For addSize 8 that is -128..127 or 0..255.
   */
  private static void validateInteger(Object value, int type, int addSize, boolean positive) throws ValidationException {
    if (!(value instanceof Integer)) {
      throw new ValidationException("Integer Java type expected for type " + typeToString(type) + " but type is " + value.getClass().getName());
    }
    // At 32 bits every int fits, and in Java 1 << 32 evaluates to 1 because the shift distance is
    // taken mod 32, so the range test is skipped.
    if (addSize == 32) {
      // no exception in this case
      return;
    }
    int val = ((Integer)value).intValue();
    // For example, UNSIGNED_16_BIT_INT gives limit = 1 << 16 = 65536: 65535 passes while 65536 and
    // -1 fail.
    int limit = (positive ? (1 << (addSize - 1)) : (1 << addSize));

    if (positive) {
      // signed
      if (val < -limit || val >= limit) {
        throw new ValidationException("Passed value " + value + " does not fit into type " + typeToString(type));
      }
    } else { // unsigned
      if (val >= limit || val < 0) {
        throw new ValidationException("Passed value " + value + " does not fit into type " + typeToString(type));
      }
    }
  }

  /**
   * Long counterpart of validateInteger, used for 32- to 64-bit widths. The positive flag selects
   * the signed or unsigned range in the same way.
   */
  private static void validateLong(Object value, int type, int addSize, boolean positive) throws ValidationException {
    if (!(value instanceof Long)) {
      throw new ValidationException("Long Java type expected for type " + typeToString(type) + " but type is " + value.getClass().getName());
    }
    // At 64 bits the whole long range is accepted, and 1L << 64 would evaluate to 1, so there is
    // no range test.
    if (addSize == 64) {
      return;
    }
    long val = ((Long)value).longValue();
    // For example, SIGNED_40_BIT_INT gives limit = 1L << 39 = 549755813888, which allows
    // -549755813888 up to 549755813887.
    long limit = (positive ? (1l << (addSize - 1)) : (1l << addSize));

    if (positive) {
      // signed
      if (val < -limit || val >= limit) {
        throw new ValidationException("Passed value " + value + " does not fit into type " + typeToString(type));
      }
    } else {
      if (val >= limit || val < 0) {
        throw new ValidationException("Passed value " + value + " does not fit into type " + typeToString(type));
      }
    }
  }

  /**
   * Requires a String and caps its length for the short or long form.
   */
  private static void validateString(Object value, int type, boolean longString) throws ValidationException {
    if (!(value instanceof String)) {
      throw new ValidationException("String Java type expected for type " + typeToString(type));
    }
    // The cap applies to String.length(), the number of UTF-16 chars, not to encoded bytes. A
    // short string of 254 chars passes and one of 255 fails; long strings allow up to 65534 chars.
    if ((!longString && ((String)value).length() >= 0xFF) || ((String)value).length() >= 0xFFFF) {
      throw new ValidationException("String too long. Can be " + (longString ? "0xFFFE" : "0xFE") + " at most.");
    }
  }

  /**
   * Accepts a BigInteger from 0 up to and including the UNSIGNED_64_BIT_INT entry of
   * invalidNumbers. A compareTo result of -1 against zero means negative, and 1 against the limit
   * means too large.
   */
  private static void validateU64(Object value) throws ValidationException {
    if (!(value instanceof BigInteger)) {
      throw new ValidationException("BigInteger Java type expected for unsigned 64 bit int data type.");
    }
    BigInteger limit = (BigInteger)invalidNumbers.get(DataTypes.UNSIGNED_64_BIT_INT);
    if (((BigInteger)value).compareTo(BigInteger.ZERO) == -1 || ((BigInteger)value).compareTo(limit) == 1) {
      throw new ValidationException("Passed value " + value + " does not fit into 64 bits");
    }
  }

  /**
   * Returns whether the given type is a discreet data type.
   *
   * @param type
   *          - the type to check with
   * @return true if the type is discreet; false otherwise
   * @throws IllegalArgumentException
   *           if type is unsupported or NULL
   */
  public static boolean isDescreteDataType(int type) {
    // Discrete types are raw data, bitmaps, enums, ids, addresses, keys, booleans, strings and
    // containers. Analog types are the signed and unsigned integers, the floats and the three time
    // types.
    switch (type) {
      case BACNET_OID:
      case BAG:
      case CHAR_STRING:
      case CLUSTER_ID:
      case ARRAY:
      case DATA_8_BIT:
      case DATA_16_BIT:
      case DATA_24_BIT:
      case DATA_32_BIT:
      case DATA_40_BIT:
      case DATA_48_BIT:
      case DATA_56_BIT:
      case DATA_64_BIT:
      case BITMAP_8_BIT:
      case BITMAP_16_BIT:
      case BITMAP_24_BIT:
      case BITMAP_32_BIT:
      case BITMAP_40_BIT:
      case BITMAP_48_BIT:
      case BITMAP_56_BIT:
      case BITMAP_64_BIT:
      case ENUM_8_BIT:
      case ENUM_16_BIT:
      case IEEE_ADDRESS:
      case SET:
      case ATTRIBUTE_ID:
      case BOOLEAN:
      case LONG_CHAR_STRING:
      case LONG_OCTET_STRING:
      case OCTET_STRING:
      case STRUCTURE:
      case SECURITY_KEY_128_BIT:
        return true;

      case UNSIGNED_8_BIT_INT:
      case UNSIGNED_16_BIT_INT:
      case UNSIGNED_24_BIT_INT:
      case UNSIGNED_32_BIT_INT:
      case UNSIGNED_40_BIT_INT:
      case UNSIGNED_48_BIT_INT:
      case UNSIGNED_56_BIT_INT:
      case UNSIGNED_64_BIT_INT:
      case SIGNED_8_BIT_INT:
      case SIGNED_16_BIT_INT:
      case SIGNED_24_BIT_INT:
      case SIGNED_32_BIT_INT:
      case SIGNED_40_BIT_INT:
      case SIGNED_48_BIT_INT:
      case SIGNED_56_BIT_INT:
      case SIGNED_64_BIT_INT:
      case SEMI_PRECISION:
      case SINGLE_PRECISION:
      case DOUBLE_PRECISION:
      case TIME_OF_DAY: // TOD and DATE are analog because subsequent values have meaningful differences.
      case DATE:
      case UTC_TIME:
        return false;

      // NULL has no discrete or analog meaning, so it raises IllegalArgumentException like an
      // unknown id.
      case NULL:
        // no applicable for NULL type
        throw new IllegalArgumentException("No applicable to type " + typeToString(type));

      default:
        throw new IllegalArgumentException("Unsupported type : " + type);
    }
  }

  /**
   * Returns the invalid marker stored in invalidNumbers. For ids with no entry, such as bitmaps or
   * strings, the result is whatever HashIntObjS.get returns for a missing key.
   */
  public static Object getInvalidNumber(int zigBeeDataTypeId) {
    return invalidNumbers.get(zigBeeDataTypeId);
  }

  /**
   * Uses the static charsets for the string case.
   */
  public static int getOctetsPerType(int type, Object data) {
    return getOctetsPerType(type, data, null, null);
  }

  /**
   * Only the four string types depend on data; all others use the fixed table of
   * getOctetsPerType(int), which gives -1 for containers. For a string the result is the encoded
   * byte count plus the length field. For example, "abc" as CHAR_STRING in UTF-8 gives 3 + 1 = 4,
   * and a null string counts only the length field.
   */
  public static int getOctetsPerType(int type, Object data, String pOctetStringEncoding, String pCharStringEncoding) {
    if (DataTypes.CHAR_STRING != type && DataTypes.OCTET_STRING != type && DataTypes.LONG_CHAR_STRING != type
        && DataTypes.LONG_OCTET_STRING != type) {
      return getOctetsPerType(type);
    } else {
      if (null == data) {
        return isLongString(type) ? 2 : 1; // only the length field
      }
      int length = 0;
      String encoding = getEncoding(type, pOctetStringEncoding, pCharStringEncoding);
      // If the chosen charset is unknown, the UTF-8 byte count is used instead. If that also
      // fails, length stays 0 and only the length field is counted.
      try {
        length = ((String)data).getBytes(encoding).length;
      } catch (UnsupportedEncodingException e) {
        log.warning("[DataTypes] Can not define length of " + data + " using encoding " + encoding
                    + ". Will use default encoding.", e);
        // try with default encoding
        try {
          length = ((String)data).getBytes(DEFAULT_ENCODING).length;
        } catch (UnsupportedEncodingException e1) {
          log.error("[DataTypes] Can not define length of " + data + " using encoding " + DEFAULT_ENCODING, e1);
        }
      }
      return length + (isLongString(type) ? 2 : 1); // length field plus the payload
    }
  }

  /**
   * Method to get the number of octets a given datatype takes.
   *
   * @param zigBeeDataTypeId
   *          the requested data type.
   * @return the number of octets the data type takes. <code>-1</code> means this data type depends on other factors
   *         and the value needs to be parsed first.
   */
  public static int getOctetsPerType(int zigBeeDataTypeId) {
    // Fixed wire sizes in octets. -1 marks types whose size depends on a length field or on their
    // contents, and is also returned for any id not listed here.
    switch (zigBeeDataTypeId) {
      case DataTypes.BAG: // Lists requires length field.
      case DataTypes.CHAR_STRING:
      case DataTypes.LONG_CHAR_STRING: // Long strings require a two bytes length field.
      case DataTypes.LONG_OCTET_STRING: // Long strings require a two bytes length field.
      case DataTypes.OCTET_STRING:
      case DataTypes.ARRAY:
      case DataTypes.SET:
      case DataTypes.STRUCTURE:
        return -1;
      // NULL has no payload, so parseValue's length check passes for it even at the end of the
      // buffer.
      case DataTypes.NULL:
        return 0;
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.BOOLEAN:
      case DataTypes.DATA_8_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.SIGNED_8_BIT_INT:
      case DataTypes.ENUM_8_BIT:
        return 1;
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.CLUSTER_ID: // same as unsigned 16 bit.
      case DataTypes.ATTRIBUTE_ID:
      case DataTypes.SIGNED_16_BIT_INT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.SEMI_PRECISION:
        return 2;
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.UNSIGNED_24_BIT_INT:
      case DataTypes.SIGNED_24_BIT_INT:
        return 3;
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.UNSIGNED_32_BIT_INT:
      case DataTypes.SIGNED_32_BIT_INT:
      case DataTypes.SINGLE_PRECISION: // same as unsigned 32 bit.
      case DataTypes.UTC_TIME: // same as unsigned 32 bit
      case DataTypes.TIME_OF_DAY: // same as unsigned 32 bit
      case DataTypes.DATE: // same as unsigned 32 bit
      case DataTypes.BACNET_OID: // same as unsigned 32 bit
        return 4;
      case DataTypes.BITMAP_40_BIT:
      case DataTypes.DATA_40_BIT:
      case DataTypes.UNSIGNED_40_BIT_INT:
      case DataTypes.SIGNED_40_BIT_INT:
        return 5;
      case DataTypes.BITMAP_48_BIT:
      case DataTypes.DATA_48_BIT:
      case DataTypes.UNSIGNED_48_BIT_INT:
      case DataTypes.SIGNED_48_BIT_INT:
        return 6;
      case DataTypes.BITMAP_56_BIT:
      case DataTypes.DATA_56_BIT:
      case DataTypes.UNSIGNED_56_BIT_INT:
      case DataTypes.SIGNED_56_BIT_INT:
        return 7;
      case DataTypes.BITMAP_64_BIT:
      case DataTypes.DATA_64_BIT:
      case DataTypes.UNSIGNED_64_BIT_INT:
      case DataTypes.SIGNED_64_BIT_INT:
      case DataTypes.DOUBLE_PRECISION: // same as unsigned 64 bit.
      case DataTypes.IEEE_ADDRESS: // 8 bytes EUI64
        return 8;
      case DataTypes.SECURITY_KEY_128_BIT:
        return 16;
      default:
        return -1;
    }
  }

  /**
   * Uses the static charsets for strings.
   */
  public static int dataTypeToByteArray(Object data, int type, byte[] destArray, int offset) {
    return dataTypeToByteArray(data, type, destArray, offset, null, null);
  }

  /**
   * Writes data at destArray[offset] and returns the offset just past it. The caller must size
   * destArray, e.g. with getOctetsPerType; beyond Java's own array bounds checks, nothing checks
   * capacity. data must already have the Java type that validate expects, or the cast throws
   * ClassCastException.
   */
  public static int dataTypeToByteArray(Object data, int type, byte[] destArray, int offset,
                                        String pOctetStringEncoding, String pCharStringEncoding) {
    switch (type) {
      case DataTypes.NULL:
        return offset;
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.DATA_8_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.ENUM_8_BIT: {
        // Only the low byte is kept, so 0x1FF would be written as 0xFF; range checking is left to
        // validate.
        int value = ((Integer)data).intValue();
        destArray[offset] = (byte)(value & 0xFF);
        return ++offset;
      }
      // Signed and unsigned 16-bit values share one path, because the low 16 bits of an int are
      // the same two's complement pattern either way.
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.SIGNED_16_BIT_INT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.CLUSTER_ID:
      case DataTypes.ATTRIBUTE_ID: {
        int value = ((Integer)data).intValue();
        ByteUtils._16BitsToLittleEndian(value, destArray, offset);
        return offset += 2;
      }
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.UNSIGNED_24_BIT_INT:
      case DataTypes.SIGNED_24_BIT_INT: {
        int value = ((Integer)data).intValue();
        ByteUtils._24BitsToLittleEndian(value, destArray, offset);
        return offset += 3;
      }
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.SIGNED_32_BIT_INT:
        // value is declared without enclosing braces, so its scope is the rest of the switch body;
        // the braced cases above declare their own value.
        int value = ((Integer)data).intValue();
        ByteUtils._32BitsToLittleEndian(value, destArray, offset);
        return offset += 4;
      case DataTypes.BITMAP_40_BIT:
      case DataTypes.DATA_40_BIT:
      case DataTypes.UNSIGNED_40_BIT_INT:
      case DataTypes.SIGNED_40_BIT_INT:
        // writeLong's return value is passed back as the next offset. The 40- to 64-bit types and
        // unsigned 32-bit all share this helper, with byte counts of 5 to 8, or 4.
        return ByteUtils.writeLong(((Long)data).longValue(), destArray, offset, 5);
      case DataTypes.BITMAP_48_BIT:
      case DataTypes.DATA_48_BIT:
      case DataTypes.UNSIGNED_48_BIT_INT:
      case DataTypes.SIGNED_48_BIT_INT:
        offset = ByteUtils.writeLong(((Long)data).longValue(), destArray, offset, 6);
        return offset;
      case DataTypes.BITMAP_56_BIT:
      case DataTypes.DATA_56_BIT:
      case DataTypes.UNSIGNED_56_BIT_INT:
      case DataTypes.SIGNED_56_BIT_INT:
        return ByteUtils.writeLong(((Long)data).longValue(), destArray, offset, 7);
      case DataTypes.BITMAP_64_BIT:
      case DataTypes.DATA_64_BIT:
      case DataTypes.SIGNED_64_BIT_INT:
        return ByteUtils.writeLong(((Long)data).longValue(), destArray, offset, 8);
      // UTC_TIME and UNSIGNED_32_BIT_INT arrive as Long rather than Integer, so they use writeLong
      // with 4 bytes instead of the 32-bit Integer path above.
      case DataTypes.UTC_TIME:
      case DataTypes.UNSIGNED_32_BIT_INT:
        return ByteUtils.writeLong(((Long)data).longValue(), destArray, offset, 4);
      case DataTypes.UNSIGNED_64_BIT_INT:
        // Unsigned 64-bit values are BigInteger; the helper's return value is used as the next
        // offset.
        return ByteUtils.bigIntTo64bitUnsignedByteArray(data, destArray, offset);
      // For values in -128..127 the result is the same byte as two's complement. For example, -3
      // is ...FD, 0x7F & it gives 0x7D, and OR 0x80 gives 0xFD.
      case DataTypes.SIGNED_8_BIT_INT: {
        int i = ((Integer)data).intValue();
        // sign goes into the top bit of the single byte
        if (i < 0) {
          i = 0x80 | (0x7F & i);
        } else {
          i = 0x7F & i;
        }
        destArray[offset] = (byte)i;
        return ++offset;
      }
      // true becomes 0x01 and false 0x00; parseValue reads only 0x01 back as true.
      case DataTypes.BOOLEAN:
        boolean b = ((Boolean)data).booleanValue();
        if (b) {
          destArray[offset] = 0x01;
        } else {
          destArray[offset] = 0x00;
        }
        return ++offset;
      // The float is narrowed to two bytes by ByteUtils.floatToSemiPrecision, and the offset moves
      // by 2.
      case DataTypes.SEMI_PRECISION:
        float f = ((Float)data).floatValue();
        ByteUtils.floatToSemiPrecision(f, destArray, offset);
        return offset += 2;
      case DataTypes.SINGLE_PRECISION:
        float fl = ((Float)data).floatValue();
        // Raw bits keep NaN payloads unchanged, unlike Float.floatToIntBits, which folds every NaN
        // into one canonical pattern.
        int intRep = Float.floatToRawIntBits(fl);
        ByteUtils._32BitsToLittleEndian(intRep, destArray, offset);
        return offset += 4;
      // Same approach as SINGLE_PRECISION, with the 64-bit raw pattern written as 8 little endian
      // bytes.
      case DataTypes.DOUBLE_PRECISION:
        double dbl = ((Double)data).doubleValue();
        long rep = Double.doubleToRawLongBits(dbl);
        ByteUtils._64BitsToLittleEndian(rep, destArray, offset);
        return offset += 8;
      // Strings are written with their length prefix by stringToByteArray, which also returns the
      // next offset.
      case DataTypes.CHAR_STRING:
      case DataTypes.LONG_CHAR_STRING:
      case DataTypes.OCTET_STRING:
      case DataTypes.LONG_OCTET_STRING:
        return stringToByteArray(((String)data), type, pOctetStringEncoding, pCharStringEncoding, destArray, offset);
      case DataTypes.ARRAY:
      case DataTypes.STRUCTURE:
      case DataTypes.SET:
      case DataTypes.BAG:
        // Container payloads need type information for each element, so they are refused here.
        throw new RuntimeException("Parsing of container types can only by done by a frame parser!");
      // Four bytes: the year minus 1900, the month 1-12 derived from Calendar's 0-based MONTH, the
      // day of the month, and the day of the week. For example, a calendar whose YEAR is 1900 + n
      // stores n in the first byte.
      case DataTypes.DATE: {
        GregorianCalendar gc = (GregorianCalendar)data; // at least here we can expect a GregorianCalendar object
        destArray[offset++] = (byte)(gc.get(GregorianCalendar.YEAR) - 1900);
        destArray[offset++] = (byte)(1 + gc.get(GregorianCalendar.MONTH));
        destArray[offset++] = (byte)gc.get(GregorianCalendar.DAY_OF_MONTH);
        // Calendar numbers the days from Sunday = 1 to Saturday = 7. Subtracting 1 gives Monday 1
        // through Saturday 6 and Sunday 0, and the 0 is then moved to 7.
        int dow = gc.get(GregorianCalendar.DAY_OF_WEEK) - 1;
        /*
         * according to ZDP spec: 1 - 7 Monday - Sunday respectively; 0xFF unknown
         */
        if (dow == 0) {
          dow = 7;
        }
        destArray[offset++] = (byte)dow;
        return offset;
      }
      // Writes hour, minute, second and hundredths. For example, 456 ms is written as 45, so the
      // last millisecond digit is dropped.
      case DataTypes.TIME_OF_DAY: {
        GregorianCalendar gc = (GregorianCalendar)data;
        destArray[offset++] = (byte)gc.get(GregorianCalendar.HOUR_OF_DAY);
        destArray[offset++] = (byte)gc.get(GregorianCalendar.MINUTE);
        destArray[offset++] = (byte)gc.get(GregorianCalendar.SECOND);
        destArray[offset++] = (byte)(gc.get(GregorianCalendar.MILLISECOND) / 10); // stored in hundredths of a second
        return offset;
      }
      // BACNET_OID passes validate but has no byte encoding here.
      case DataTypes.BACNET_OID:
        throw new RuntimeException("Not implemented, yet.");
      // Both byte arrays are copied through ByteUtils.invert, the call parseValue also uses to
      // read them. The offset moves by the array length, which is 8 or 16 once validate has
      // passed.
      case DataTypes.IEEE_ADDRESS:
      case DataTypes.SECURITY_KEY_128_BIT: {
        byte[] token = (byte[])data;
        ByteUtils.invert(token, 0, destArray, offset, token.length);
        offset += token.length;
        return offset;
      }
      // Unknown ids raise a RuntimeException here, not IllegalArgumentException as in validate.
      default:
        throw new RuntimeException("Unsupported type: " + type);
    }
  }

  /**
   * Rejects a string longer than maxLength chars, then encodes it. On an unknown charset it
   * retries with UTF-8, and it returns null only if that also fails.
   */
  private static byte[] getBytes(String data, String encoding, int maxLength) {
    int length = data.length();
    // The limit applies to the char count before encoding, matching the check in validateString.
    if (length > maxLength) {
      throw new IllegalArgumentException("String too long - " + length
                                         + ". Can be " + maxLength + " at most.");
    }
    try {
      return data.getBytes(encoding);
    } catch (UnsupportedEncodingException uee) {
      log.warning("[DataTypes] Can not convert string " + data + " using encoding " + encoding
                  + ". Will use default encoding.", uee);
      try {
        return data.getBytes(DEFAULT_ENCODING);
      } catch (UnsupportedEncodingException e) {
        log.error("[DataTypes] Can not convert string " + data + " using encoding " + encoding
                  + ".", e);
      }
    }
    return null;
  }

  /**
   * Writes a length field followed by the encoded bytes: one byte for short strings, two little
   * endian bytes for long ones. For example, "hi" as CHAR_STRING in UTF-8 writes 0x02 and then its
   * two bytes, and returns offset + 3.
   */
  private static int stringToByteArray(String data, int type, String pOctetStringEncoding,
                                       String pCharStringEncoding, byte[] destArray, int offset) {
    boolean longString = isLongString(type);
    byte[] bytes = getBytes(data, getEncoding(type, pOctetStringEncoding, pCharStringEncoding),
                            longString ? 0xFFFE : 0xFE);
    if (null != bytes) {
      // insert data
      if (!longString) {
        // The length byte holds the encoded byte count, not the char count.
        destArray[offset++] = (byte)bytes.length; // length field
        System.arraycopy(bytes, 0, destArray, offset, bytes.length);
        offset += bytes.length;

      } else { // longString
        // Long strings take a two-byte little endian length, e.g. 300 bytes become 0x2C 0x01.
        ByteUtils._16BitsToLittleEndian(bytes.length, destArray, offset);
        offset += 2;
        System.arraycopy(bytes, 0, destArray, offset, bytes.length);
        offset += bytes.length;
      }
    } else {
      // When encoding failed, the offset still skips the length field, so callers advance as they
      // would for an empty string; the skipped bytes of destArray keep whatever they held.
      offset += longString ? 2 : 1;
    }
    return offset;
  }

  /**
   * Uses the static charsets for strings.
   */
  public static void dataTypeToByteArrayStream(Object data, int type, ByteArrayOutputStream destStream)
    throws IOException {
    dataTypeToByteArrayStream(data, type, destStream, null, null);
  }

  /**
   * Uses the same byte layouts as dataTypeToByteArray, but builds each value in a fresh array and
   * appends it to destStream. Nothing is returned because the stream tracks its own position.
   */
  public static void dataTypeToByteArrayStream(Object data, int type, ByteArrayOutputStream destStream,
                                               String pOctetStringEncoding, String pCharStringEncoding)
    throws IOException {
    switch (type) {
      case DataTypes.NULL:
        return;
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.DATA_8_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.ENUM_8_BIT: {
        int value = ((Integer)data).intValue();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of value.
        destStream.write(value);
        return;
      }
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.SIGNED_16_BIT_INT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.CLUSTER_ID:
      case DataTypes.ATTRIBUTE_ID: {
        int value = ((Integer)data).intValue();
        byte[] bytes = new byte[2];
        ByteUtils._16BitsToLittleEndian(value, bytes, 0);
        destStream.write(bytes);
        return;
      }
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.UNSIGNED_24_BIT_INT:
      case DataTypes.SIGNED_24_BIT_INT: {
        int value = ((Integer)data).intValue();
        byte[] bytes = new byte[3];
        ByteUtils._24BitsToLittleEndian(value, bytes, 0);
        destStream.write(bytes);
        return;
      }
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.SIGNED_32_BIT_INT:
        // value and bytes are declared without braces, so their scope is the rest of the switch
        // body. The later cases assign bytes instead of declaring it, and wrapping this case in
        // braces would stop them compiling.
        int value = ((Integer)data).intValue();
        byte[] bytes = new byte[4];
        ByteUtils._32BitsToLittleEndian(value, bytes, 0);
        destStream.write(bytes);
        return;
      case DataTypes.BITMAP_40_BIT:
      case DataTypes.DATA_40_BIT:
      case DataTypes.UNSIGNED_40_BIT_INT:
      case DataTypes.SIGNED_40_BIT_INT: {
        // Reuses bytes from the 32-bit case; writeLong fills exactly the 5 bytes allocated.
        bytes = new byte[5];
        ByteUtils.writeLong(((Long)data).longValue(), bytes, 0, 5);
        destStream.write(bytes);
        return;
      }
      case DataTypes.BITMAP_48_BIT:
      case DataTypes.DATA_48_BIT:
      case DataTypes.UNSIGNED_48_BIT_INT:
      case DataTypes.SIGNED_48_BIT_INT: {
        bytes = new byte[6];
        ByteUtils.writeLong(((Long)data).longValue(), bytes, 0, 6);
        destStream.write(bytes);
        return;
      }
      case DataTypes.BITMAP_56_BIT:
      case DataTypes.DATA_56_BIT:
      case DataTypes.UNSIGNED_56_BIT_INT:
      case DataTypes.SIGNED_56_BIT_INT: {
        bytes = new byte[7];
        ByteUtils.writeLong(((Long)data).longValue(), bytes, 0, 7);
        destStream.write(bytes);
        return;
      }
      case DataTypes.BITMAP_64_BIT:
      case DataTypes.DATA_64_BIT:
      case DataTypes.SIGNED_64_BIT_INT: {
        bytes = new byte[8];
        ByteUtils.writeLong(((Long)data).longValue(), bytes, 0, 8);
        destStream.write(bytes);
        return;
      }
      // UTC_TIME and UNSIGNED_32_BIT_INT are Long values written as 4 bytes, as in the array
      // variant.
      case DataTypes.UTC_TIME:
      case DataTypes.UNSIGNED_32_BIT_INT: {
        bytes = new byte[4];
        ByteUtils.writeLong(((Long)data).longValue(), bytes, 0, 4);
        destStream.write(bytes);
        return;
      }
      // The BigInteger is written into a fresh 8-byte array before it is appended.
      case DataTypes.UNSIGNED_64_BIT_INT: {
        bytes = new byte[8];
        ByteUtils.bigIntTo64bitUnsignedByteArray(data, bytes, 0);
        destStream.write(bytes);
        return;
      }
      // Same sign-bit mapping as in dataTypeToByteArray, e.g. -3 is written as 0xFD.
      case DataTypes.SIGNED_8_BIT_INT: {
        int i = ((Integer)data).intValue();
        // sign goes into the top bit of the single byte
        if (i < 0) {
          i = 0x80 | (0x7F & i);
        } else {
          i = 0x7F & i;
        }
        destStream.write(i);
        return;
      }
      // true becomes 0x01 and false 0x00.
      case DataTypes.BOOLEAN:
        boolean b = ((Boolean)data).booleanValue();
        if (b) {
          destStream.write(0x01);
        } else {
          destStream.write(0x00);
        }
        return;
      case DataTypes.SEMI_PRECISION:
        float f = ((Float)data).floatValue();
        bytes = new byte[2];
        ByteUtils.floatToSemiPrecision(f, bytes, 0);
        destStream.write(bytes);
        return;
      case DataTypes.SINGLE_PRECISION:
        float fl = ((Float)data).floatValue();
        int intRep = Float.floatToRawIntBits(fl);
        bytes = new byte[4];
        ByteUtils._32BitsToLittleEndian(intRep, bytes, 0);
        destStream.write(bytes);
        return;
      case DataTypes.DOUBLE_PRECISION:
        double dbl = ((Double)data).doubleValue();
        long rep = Double.doubleToRawLongBits(dbl);
        bytes = new byte[8];
        ByteUtils._64BitsToLittleEndian(rep, bytes, 0);
        destStream.write(bytes);
        return;
      // Writes the length prefix and payload through stringDataTypeToByteArrayStream.
      case DataTypes.CHAR_STRING:
      case DataTypes.LONG_CHAR_STRING:
      case DataTypes.OCTET_STRING:
      case DataTypes.LONG_OCTET_STRING:
        stringDataTypeToByteArrayStream(((String)data), type, destStream, pOctetStringEncoding, pCharStringEncoding);
        return;
      // Refused for the same reason as in the array variant.
      case DataTypes.ARRAY:
      case DataTypes.STRUCTURE:
      case DataTypes.SET:
      case DataTypes.BAG:
        throw new RuntimeException("Parsing of container types can only by done by a frame parser!");
      // Same four-byte layout as the array variant; offset here is a local index into bytes, not a
      // stream position.
      case DataTypes.DATE: {
        GregorianCalendar gc = (GregorianCalendar)data; // at least here we can expect a GregorianCalendar object
        bytes = new byte[4];
        int offset = 0;
        bytes[offset++] = (byte)(gc.get(GregorianCalendar.YEAR) - 1900);
        bytes[offset++] = (byte)(1 + gc.get(GregorianCalendar.MONTH));
        bytes[offset++] = (byte)gc.get(GregorianCalendar.DAY_OF_MONTH);
        int dow = gc.get(GregorianCalendar.DAY_OF_WEEK) - 1;
        /*
         * according to ZDP spec: 1 - 7 Monday - Sunday respectively; 0xFF unknown
         */
        if (dow == 0) {
          dow = 7;
        }
        bytes[offset++] = (byte)dow;
        destStream.write(bytes);
        return;
      }
      // Hour, minute, second and hundredths of a second, as in the array variant.
      case DataTypes.TIME_OF_DAY: {
        GregorianCalendar gc = (GregorianCalendar)data;
        bytes = new byte[4];
        int offset = 0;
        bytes[offset++] = (byte)gc.get(GregorianCalendar.HOUR_OF_DAY);
        bytes[offset++] = (byte)gc.get(GregorianCalendar.MINUTE);
        bytes[offset++] = (byte)gc.get(GregorianCalendar.SECOND);
        bytes[offset++] = (byte)(gc.get(GregorianCalendar.MILLISECOND) / 10); // stored in hundredths of a second
        destStream.write(bytes);
        return;
      }
      // As in the array variant, BACNET_OID has no byte encoding.
      case DataTypes.BACNET_OID:
        throw new RuntimeException("Not implemented, yet.");
      // bytes takes the input's length, so a 16-byte key writes 16 bytes and an 8-byte address
      // writes 8.
      case DataTypes.IEEE_ADDRESS:
      case DataTypes.SECURITY_KEY_128_BIT: {
        byte[] token = (byte[])data;
        bytes = new byte[token.length];
        ByteUtils.invert(token, 0, bytes, 0, bytes.length);
        destStream.write(bytes);
        return;
      }
      default:
        throw new RuntimeException("Unsupported type: " + type);
    }
  }

  /**
   * Long types write a two-byte little endian length and short types a one-byte length. If
   * encoding failed, a zero length is written, so the stream holds the same bytes as an empty
   * string.
   */
  private static void stringDataTypeToByteArrayStream(String data, int type, ByteArrayOutputStream destStream,
                                                      String pOctetStringEncoding, String pCharStringEncoding)
    throws IOException {
    // Char types use the char charset and all other types use the octet one; see getEncoding.
    String encoding = getEncoding(type, pOctetStringEncoding, pCharStringEncoding);
    if (isLongString(type)) { // LONG_OCTET_STRING and LONG_CHAR_STRING
      byte[] bytes = getBytes(data, encoding, 0xFFFE);
      if (null != bytes) {
        byte[] lBytes = new byte[2];
        ByteUtils._16BitsToLittleEndian(bytes.length, lBytes, 0);
        destStream.write(lBytes);
        destStream.write(bytes);

      } else {
        destStream.write(new byte[] { 0, 0 });
      }
    } else { // OCTET_STRING and CHAR_STRING
      byte[] bytes = getBytes(data, encoding, 0xFE);
      if (null != bytes) {
        // write(int) keeps only the low byte of the length.
        destStream.write(bytes.length);
        destStream.write(bytes);

      } else {
        destStream.write(0);
      }
    }
  }

  /**
   * Checks whether the given data type is supported.
   *
   * @param type
   *          the type to check
   * @return true if the type is supported; false otherwise
   */
  public static boolean isTypeSupported(int type) {
    // Returns true for exactly the ids that validate accepts, NULL included, and false for every
    // other value, UNKNOWN among them.
    switch (type) {
      case DataTypes.NULL:
      case DataTypes.DATA_8_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.DATA_40_BIT:
      case DataTypes.DATA_48_BIT:
      case DataTypes.DATA_56_BIT:
      case DataTypes.DATA_64_BIT:
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.BITMAP_40_BIT:
      case DataTypes.BITMAP_48_BIT:
      case DataTypes.BITMAP_56_BIT:
      case DataTypes.BITMAP_64_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.UNSIGNED_24_BIT_INT:
      case DataTypes.UNSIGNED_32_BIT_INT:
      case DataTypes.UNSIGNED_40_BIT_INT:
      case DataTypes.UNSIGNED_48_BIT_INT:
      case DataTypes.UNSIGNED_56_BIT_INT:
      case DataTypes.UNSIGNED_64_BIT_INT:
      case DataTypes.SIGNED_8_BIT_INT:
      case DataTypes.SIGNED_16_BIT_INT:
      case DataTypes.SIGNED_24_BIT_INT:
      case DataTypes.SIGNED_32_BIT_INT:
      case DataTypes.SIGNED_40_BIT_INT:
      case DataTypes.SIGNED_48_BIT_INT:
      case DataTypes.SIGNED_56_BIT_INT:
      case DataTypes.SIGNED_64_BIT_INT:
      case DataTypes.ENUM_8_BIT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.SEMI_PRECISION:
      case DataTypes.SINGLE_PRECISION:
      case DataTypes.DOUBLE_PRECISION:
      case DataTypes.BOOLEAN:
      case DataTypes.CLUSTER_ID:
      case DataTypes.ATTRIBUTE_ID:
      case DataTypes.CHAR_STRING:
      case DataTypes.OCTET_STRING:
      case DataTypes.LONG_CHAR_STRING:
      case DataTypes.LONG_OCTET_STRING:
      case DataTypes.IEEE_ADDRESS:
      case DataTypes.SECURITY_KEY_128_BIT:
      case DataTypes.BACNET_OID:
      case DataTypes.UTC_TIME:
      case DataTypes.TIME_OF_DAY:
      case DataTypes.DATE:
      case DataTypes.ARRAY:
      case DataTypes.BAG:
      case DataTypes.SET:
      case DataTypes.STRUCTURE:
        return true;

      default:
        return false;
    }
  }

  /**
   * Parses a value of the given type from the data and stores it in outputTypes at outputIndex.
   *
   * @return the offset after the parsed value
   */
  public static int parseValue(int type, byte[] data, int offset, Object[] outputTypes, int outputIndex) {
    // Uses the static charsets for strings.
    return parseValue(type, data, offset, outputTypes, outputIndex, null, null);
  }

  /**
   * Reads one value of the given type from data at offset, stores it in outputTypes[outputIndex]
   * and returns the offset after it. For a fixed-size type, the size is first checked against the
   * bytes left, so a short buffer raises ArrayIndexOutOfBoundsException with a message before any
   * read.
   */
  public static int parseValue(int type, byte[] data, int offset, Object[] outputTypes, int outputIndex,
                               String pOctetStringEncoding, String pCharStringEncoding) {
    /* no length check if unknown data type size or container type */
    int neededLength = getOctetsPerType(type);
    // Types sized -1 skip this check. Strings check their own length field in parseStringValue,
    // and container types fall through to the default branch and throw.
    if (neededLength > -1 && neededLength > data.length - offset) {
      throw new ArrayIndexOutOfBoundsException("Insufficient data in the payload. Expected " + neededLength
                                               + " but got only " + (data.length - offset) + " bytes!");
    }

    switch (type) {
      case DataTypes.NULL:
        // NULL reads nothing and leaves outputTypes untouched.
        return offset;
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.DATA_8_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.ENUM_8_BIT: {
        // Masking with 0xFF turns the signed Java byte into 0..255.
        int i = 0xFF & data[offset];
        outputTypes[outputIndex] = new Integer(i);
        return ++offset;
      }
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.ATTRIBUTE_ID:
      case DataTypes.CLUSTER_ID:
        // res is declared without braces, so the signed 16- and 24-bit cases below reuse it. b1
        // and b2 are reused in the same way, from SIGNED_16_BIT_INT in SIGNED_24_BIT_INT.
        int res = ByteUtils._16BitLittleEndianToInt(data, offset);

        outputTypes[outputIndex] = new Integer(res);
        return offset += 2;
      // The high byte is not masked, so its sign extends into the int. For example, bytes FE FF
      // give (-1 << 8) | 0xFE = -2.
      case DataTypes.SIGNED_16_BIT_INT:
        // 1 byte is the most significant one
        int b1 = data[offset+1] << 8;
        int b2 = (0xFF & data[offset]) << 0;
        res = (b1 | b2);
        outputTypes[outputIndex] = new Integer(res);
        return offset += 2;
      // Unsigned 24-bit values fit an int, so no sign handling is needed.
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.UNSIGNED_24_BIT_INT:
        res = ByteUtils._24BitLittleEndianToInt(data, offset);
        outputTypes[outputIndex] = new Integer(res);
        return offset += 3;
      // The top byte is sign extended and the two lower bytes are masked. For example, bytes 00 00
      // 80 give 0xFF800000 = -8388608, the most negative 24-bit value.
      case DataTypes.SIGNED_24_BIT_INT:
        // first byte is the most significant one
        // b1 - second byte, and so on
        b1 = data[offset+2] << 16;
        b2 = (0xFFFF & (data[offset+1] << 8));
        int b3 = (0xFF & data[offset]);
        res = (b1 | b2 | b3 );
        outputTypes[outputIndex] = new Integer(res);
        return offset += 3;
      // value is declared without braces like res above; a 32-bit pattern fills the whole int, so
      // its sign comes out directly.
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.SIGNED_32_BIT_INT:
        int value = ByteUtils._32BitLittleEndianToInt(data, offset);
        outputTypes[outputIndex] = new Integer(value);
        return offset += 4;
      case DataTypes.UTC_TIME:
      case DataTypes.UNSIGNED_32_BIT_INT:
        // Unsigned 32-bit and UTC_TIME come back as Long through readUnsignedLong, which stores
        // the value and returns the next offset.
        return ByteUtils.readUnsignedLong(data, offset, 4, outputTypes, outputIndex);
      case DataTypes.BITMAP_40_BIT:
      case DataTypes.DATA_40_BIT:
      case DataTypes.UNSIGNED_40_BIT_INT:
        return ByteUtils.readUnsignedLong(data, offset, 5, outputTypes, outputIndex);
      case DataTypes.SIGNED_40_BIT_INT:
        // Signed 40-, 48- and 56-bit values go through readSignedLong with their byte count.
        return ByteUtils.readSignedLong(data, offset, 5, outputTypes, outputIndex);
      case DataTypes.BITMAP_48_BIT:
      case DataTypes.DATA_48_BIT:
      case DataTypes.UNSIGNED_48_BIT_INT:
        return ByteUtils.readUnsignedLong(data, offset, 6, outputTypes, outputIndex);
      case DataTypes.SIGNED_48_BIT_INT:
        return ByteUtils.readSignedLong(data, offset, 6, outputTypes, outputIndex);
      case DataTypes.BITMAP_56_BIT:
      case DataTypes.DATA_56_BIT:
      case DataTypes.UNSIGNED_56_BIT_INT:
        return ByteUtils.readUnsignedLong(data, offset, 7, outputTypes, outputIndex);
      case DataTypes.SIGNED_56_BIT_INT:
        return ByteUtils.readSignedLong(data, offset, 7, outputTypes, outputIndex);
      case DataTypes.BITMAP_64_BIT:
      case DataTypes.DATA_64_BIT:
      case DataTypes.SIGNED_64_BIT_INT:
        return ByteUtils.readUnsignedLong(data, offset, 8, outputTypes, outputIndex);
      case DataTypes.UNSIGNED_64_BIT_INT:
        // Unsigned 64-bit values come back as a BigInteger, and the offset moves by 8.
        outputTypes[outputIndex] = ByteUtils._64BitUnsignedToBigInt(data, offset);
        return offset += 8;
      case DataTypes.SIGNED_8_BIT_INT: {
        // The Java byte is already signed, so it is not masked: 0xFF reads as -1.
        int i = data[offset];
        outputTypes[outputIndex] = new Integer(i);
        return ++offset;
      }
      case DataTypes.BOOLEAN:
        // Only 0x01 reads as true; 0x00 and every other byte value, 0xFF included, read as false.
        if (data[offset] == 0x01) {
          outputTypes[outputIndex] = Boolean.TRUE;
        } else {
          outputTypes[outputIndex] = Boolean.FALSE;
        }
        return ++offset;
      // Expands the two-byte half-precision value with ByteUtils.semiPrecisionToFloat.
      case DataTypes.SEMI_PRECISION:
        float f = ByteUtils.semiPrecisionToFloat(data, offset);
        outputTypes[outputIndex] = new Float(f);
        return offset += 2;
      // Rebuilds the float from its raw little endian 32-bit pattern, the reverse of
      // floatToRawIntBits in the encoders.
      case DataTypes.SINGLE_PRECISION:
        int pattern = ByteUtils._32BitLittleEndianToInt(data, offset);
        float flt = Float.intBitsToFloat(pattern);
        outputTypes[outputIndex] = new Float(flt);
        return offset += 4;
      // Rebuilds the double from its raw 64-bit little endian pattern.
      case DataTypes.DOUBLE_PRECISION:
        long longPattern = ByteUtils._64BitLittleEndianToLong(data, offset);
        double dbl = Double.longBitsToDouble(longPattern);
        outputTypes[outputIndex] = new Double(dbl);
        return offset += 8;
      // Strings are read by parseStringValue, which does its own bounds checks.
      case DataTypes.CHAR_STRING:
      case DataTypes.OCTET_STRING:
      case DataTypes.LONG_OCTET_STRING:
      case DataTypes.LONG_CHAR_STRING:
        return parseStringValue(type, data, offset, outputTypes, outputIndex, pOctetStringEncoding, pCharStringEncoding);
      // BACNET_OID has no parser, as it has no encoder.
      case DataTypes.BACNET_OID:
        throw new RuntimeException("Not implemented, yet.");
      // The 8 bytes are copied through ByteUtils.invert into a new array, the same call the
      // encoders use.
      case DataTypes.IEEE_ADDRESS: {
        byte[] token = new byte[8];
        ByteUtils.invert(data, offset, token, 0, token.length);
        outputTypes[outputIndex] = token;
        offset += token.length;
        return offset;
      }
      // The 16 key bytes are copied through ByteUtils.invert in the same way as addresses.
      case DataTypes.SECURITY_KEY_128_BIT: {
        byte[] token = new byte[16];
        ByteUtils.invert(data, offset, token, 0, token.length);
        outputTypes[outputIndex] = token;
        offset += token.length;
        return offset;
      }


      // A new GregorianCalendar starts at the current time in the default zone, and only year,
      // month and day are set. The time-of-day fields keep their current values, and the
      // day-of-week byte at offset + 3 is skipped without being read.
      case DataTypes.DATE: {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.YEAR, (0xFF & data[offset]) + 1900);
        // The wire month 1-12 becomes Calendar's 0-based MONTH.
        gc.set(GregorianCalendar.MONTH, (0xFF & data[offset + 1]) - 1);
        gc.set(GregorianCalendar.DAY_OF_MONTH, (0xFF & data[offset + 2]));
        outputTypes[outputIndex] = gc;
        return offset + 4;
      }
      // Only the time fields are set on a calendar created for the current moment, so its date
      // stays today's. Hundredths become milliseconds, e.g. 45 gives 450 ms.
      case DataTypes.TIME_OF_DAY: {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0xFF & data[offset]);
        gc.set(GregorianCalendar.MINUTE, 0xFF & data[offset + 1]);
        gc.set(GregorianCalendar.SECOND, 0xFF & data[offset + 2]);
        gc.set(GregorianCalendar.MILLISECOND, (0xFF & data[offset + 3]) * 10);
        outputTypes[outputIndex] = gc;
        return offset + 4;
      }
      // Container types end up here, since parsing them needs element types that this method is
      // not given.
      default:
        throw new RuntimeException("Unsupported type: " + type);
    }
  }

  /**
   * Char types take pCharStringEncoding, or the static charStringEncoding when it is null. Every
   * other type takes pOctetStringEncoding, or octetStringEncoding when it is null.
   */
  private static String getEncoding(int type, String pOctetStringEncoding, String pCharStringEncoding) {
    return DataTypes.CHAR_STRING == type || DataTypes.LONG_CHAR_STRING == type
      ? pCharStringEncoding != null ? pCharStringEncoding : charStringEncoding
      : pOctetStringEncoding != null ? pOctetStringEncoding : octetStringEncoding;
  }

  /**
   * Decides between a two-byte and a one-byte length field for the string methods.
   */
  private static boolean isLongString(int type) {
    return DataTypes.LONG_CHAR_STRING == type || DataTypes.LONG_OCTET_STRING == type;
  }

  /**
   * Reads the length field, then that many bytes, and decodes them with the chosen charset. In
   * every branch, the empty and all-ones cases included, the returned offset is offset +
   * lengthSize + slength.
   */
  private static int parseStringValue(int type, byte[] data, int offset,
                                      Object[] outputTypes, int outputIndex, String pOctetStringEncoding,
                                      String pCharStringEncoding) {
    String encoding = getEncoding(type, pOctetStringEncoding, pCharStringEncoding);

    boolean longString = isLongString(type);
    // sizeof(String size variable)
    int lengthSize = longString ? 2 : 1;
    // Checks that the length field itself is present before reading it. The short form masks its
    // byte to 0..255 because Java bytes are signed, and the long form reads a little endian 16-bit
    // length.
    if (lengthSize > data.length - offset) {
      throw new ArrayIndexOutOfBoundsException("Insufficient data in the payload. Expected " + lengthSize
                                               + " but got only " + (data.length - offset) + " bytes!");
    }
    // can't read signed 8 bits in Java, so
    // watch out for negative values
    int slength = longString
      ? ByteUtils._16BitLittleEndianToInt(data, offset)
      : 0xFF & data[offset];

    // A zero length gives an empty string rather than null.
    if (slength == 0) {
      outputTypes[outputIndex] = ""; // empty string rather than null
    } else if (longString && slength == 0xFFFF || !longString && slength == 0xFF) {
      // all-ones length marks an invalid string
      outputTypes[outputIndex] = "invalid string";
    } else {
      // Checks that the declared payload fits in the bytes after the length field.
      if (slength > data.length - offset - lengthSize) {
        throw new ArrayIndexOutOfBoundsException("Insufficient data in the payload. Expected " + slength
                                                 + " but got only " + (data.length - offset - lengthSize)
                                                 + " bytes!");
      }
      // Copies just the payload so that the String constructor decodes exactly slength bytes.
      byte[] sBuf = new byte[slength];
      System.arraycopy(data, offset + lengthSize, sBuf, 0, slength);
      String s = null;

      // Falls back to UTF-8 if the chosen charset is unsupported, logging a warning.
      try {
        s = new String(sBuf, encoding);
      } catch (UnsupportedEncodingException e) {
        log.warning("[DataTypes] could not create a string using character encoding " + encoding
                    + ". Will try to use default encoding!", e);
        try {
          s = new String(sBuf, DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException e1) {
          log.error("[DataTypes] could not create a string using character encoding "
                    + DEFAULT_ENCODING + "!", e1);
        }
      }
      // s is null only if both the chosen charset and UTF-8 are unsupported.
      outputTypes[outputIndex] = s;

    }
    return offset + lengthSize + slength;
  }

  /**
   * Reads size bytes through ByteUtils.invert into a new array, the same copy used for addresses
   * and keys, stores it and returns offset + size.
   */
  public static int parseBytes(int size, byte[] data, int offset, Object[] outputTypes, int outputIndex) {
    byte[] bytes = new byte[size];
    ByteUtils.invert(data, offset, bytes, 0, bytes.length);
    outputTypes[outputIndex] = bytes;
    return offset + bytes.length;
  }

  /**
   * Converts time in Java UTC milliseconds to ZigBee UTC seconds.
   *
   * @param time
   *          the value to convert in Java UTC milliseconds.
   * @return the converted value in ZigBee UTC seconds.
   */
  public static long convertJavaToZigBeeUTC(long time) {
    // Integer division drops the sub-second milliseconds, then the epoch offset is subtracted:
    // 946684800123 ms gives 946684800 s and then 0.
    long javaSeconds = (time / 1000l);
    return (javaSeconds - UTC_TIME_DIFF_SECONDS);
  }

  /**
   * Converts time in ZigBee UTC seconds to Java UTC milliseconds.
   *
   * @param time
   *          the value to convert in ZigBee UTC seconds.
   * @return the converted value in Java UTC milliseconds.
   */
  public static long convertZigBeeToJavaUTC(long time) {
    // Converts whole seconds to milliseconds and adds the epoch offset: 1 gives 1000 +
    // 946684800000 = 946684801000.
    long zbMillis = (time * 1000l);
    return (zbMillis + UTC_TIME_DIFF_MILLIS);
  }

  /**
   * Returns a human readable type for given int.
   *
   * @param type
   *          the type
   * @return the type in human readable format
   */
  public final static String typeToString(int type) {
    // Returns a constant's name for messages. The 40- to 64-bit data and bitmap names and the key
    // type carry a leading underscore, and unknown ids yield "UNKNOWN: " followed by the number.
    switch (type) {
      case DataTypes.NULL:
        return "NULL";
      case DataTypes.DATA_8_BIT:
        return "8_BIT_DATA";
      case DataTypes.DATA_16_BIT:
        return "16_BIT_DATA";
      case DataTypes.DATA_24_BIT:
        return "24_BIT_DATA";
      case DataTypes.DATA_32_BIT:
        return "32_BIT_DATA";
      case DataTypes.DATA_40_BIT:
        return "_40_BIT_DATA";
      case DataTypes.DATA_48_BIT:
        return "_48_BIT_DATA";
      case DataTypes.DATA_56_BIT:
        return "_56_BIT_DATA";
      case DataTypes.DATA_64_BIT:
        return "_64_BIT_DATA";
      case DataTypes.BITMAP_8_BIT:
        return "8_BIT_BITMAP";
      case DataTypes.BITMAP_16_BIT:
        return "16_BIT_BITMAP";
      case DataTypes.BITMAP_24_BIT:
        return "24_BIT_BITMAP";
      case DataTypes.BITMAP_32_BIT:
        return "32_BIT_BITMAP";
      case DataTypes.BITMAP_40_BIT:
        return "_40_BIT_BITMAP";
      case DataTypes.BITMAP_48_BIT:
        return "_48_BIT_BITMAP";
      case DataTypes.BITMAP_56_BIT:
        return "_56_BIT_BITMAP";
      case DataTypes.BITMAP_64_BIT:
        return "_64_BIT_BITMAP";
      case DataTypes.UNSIGNED_8_BIT_INT:
        return "UNSIGNED_8_BIT_INT";
      case DataTypes.UNSIGNED_16_BIT_INT:
        return "UNSIGNED_16_BIT_INT";
      case DataTypes.UNSIGNED_24_BIT_INT:
        return "UNSIGNED_24_BIT_INT";
      case DataTypes.UNSIGNED_32_BIT_INT:
        return "UNSIGNED_32_BIT_INT";
      case DataTypes.UNSIGNED_40_BIT_INT:
        return "UNSIGNED_40_BIT_INT";
      case DataTypes.UNSIGNED_48_BIT_INT:
        return "UNSIGNED_48_BIT_INT";
      case DataTypes.UNSIGNED_56_BIT_INT:
        return "UNSIGNED_56_BIT_INT";
      case DataTypes.UNSIGNED_64_BIT_INT:
        return "UNSIGNED_64_BIT_INT";
      case DataTypes.SIGNED_8_BIT_INT:
        return "SIGNED_8_BIT_INT";
      case DataTypes.SIGNED_16_BIT_INT:
        return "SIGNED_16_BIT_INT";
      case DataTypes.SIGNED_24_BIT_INT:
        return "SIGNED_24_BIT_INT";
      case DataTypes.SIGNED_32_BIT_INT:
        return "SIGNED_32_BIT_INT";
      case DataTypes.SIGNED_40_BIT_INT:
        return "SIGNED_40_BIT_INT";
      case DataTypes.SIGNED_48_BIT_INT:
        return "SIGNED_48_BIT_INT";
      case DataTypes.SIGNED_56_BIT_INT:
        return "SIGNED_56_BIT_INT";
      case DataTypes.SIGNED_64_BIT_INT:
        return "SIGNED_64_BIT_INT";
      case DataTypes.ENUM_8_BIT:
        return "8_BIT_ENUM";
      case DataTypes.ENUM_16_BIT:
        return "16_BIT_ENUM";
      case DataTypes.SEMI_PRECISION:
        return "SEMI_PRECISION";
      case DataTypes.SINGLE_PRECISION:
        return "SINGLE_PRECISION";
      case DataTypes.DOUBLE_PRECISION:
        return "DOUBLE_PRECISION";
      case DataTypes.BOOLEAN:
        return "BOOLEAN";
      case DataTypes.CHAR_STRING:
        return "CHAR_STRING";
      case DataTypes.LONG_CHAR_STRING:
        return "LONG_CHAR_STRING";
      case DataTypes.OCTET_STRING:
        return "OCTET_STRING";
      case DataTypes.LONG_OCTET_STRING:
        return "LONG_OCTET_STRING";
      case DataTypes.CLUSTER_ID:
        return "CLUSTER_ID";
      case DataTypes.ATTRIBUTE_ID:
        return "ATTRIBUTE_ID";
      case DataTypes.BACNET_OID:
        return "BACNET_OID";
      case DataTypes.IEEE_ADDRESS:
        return "IEEE_ADDRESS";
      case DataTypes.SECURITY_KEY_128_BIT:
        return "_128_BIT_SECURITY_KEY";
      case DataTypes.UTC_TIME:
        return "UTC_TIME";
      case DataTypes.TIME_OF_DAY:
        return "TIME_OF_DAY";
      case DataTypes.DATE:
        return "DATE";
      case DataTypes.ARRAY:
        return "ARRAY";
      case DataTypes.BAG:
        return "BAG";
      case DataTypes.SET:
        return "SET";
      case DataTypes.STRUCTURE:
        return "STRUCTURE";
      default:
        return "UNKNOWN: " + type;
    }
  }

  /**
   * Returns an object type representation of the string.
   *
   * @param value
   *          the string to convert to object
   * @param type
   *          the type to be returned.
   * @return the object.
   */
  public final static Object stringToType(String value, int type) {
    // Integer.decode and Long.decode accept decimal, 0x or # hex and leading-zero octal, so "0x10"
    // and "16" both give 16. The long strings, 56- and 64-bit types, 40- and 48-bit data, bitmap
    // and signed types, keys and containers are not handled and throw.
    switch (type) {
      case DataTypes.NULL:
        // NULL maps every input string to null.
        return null;
      case DataTypes.DATA_8_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.UNSIGNED_24_BIT_INT:
      case DataTypes.SIGNED_8_BIT_INT:
      case DataTypes.SIGNED_16_BIT_INT:
      case DataTypes.SIGNED_24_BIT_INT:
      case DataTypes.SIGNED_32_BIT_INT:
      case DataTypes.ENUM_8_BIT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.CLUSTER_ID:
      case DataTypes.ATTRIBUTE_ID:
      case DataTypes.BACNET_OID:
        return Integer.decode(value);
      case DataTypes.UNSIGNED_32_BIT_INT:
      case DataTypes.UNSIGNED_40_BIT_INT:
      case DataTypes.UNSIGNED_48_BIT_INT:
      case DataTypes.UTC_TIME:
        return Long.decode(value);
      case DataTypes.SEMI_PRECISION:
      case DataTypes.SINGLE_PRECISION:
        return Float.valueOf(value);
      case DataTypes.DOUBLE_PRECISION:
        return Double.valueOf(value);
      case DataTypes.BOOLEAN:
        // Boolean.valueOf yields true only for "true" in any letter case; anything else, including
        // "1", gives false.
        return Boolean.valueOf(value);
      case DataTypes.CHAR_STRING:
      case DataTypes.OCTET_STRING:
        return value;
      case DataTypes.DATE:
      case DataTypes.TIME_OF_DAY:
        // DATE and TIME_OF_DAY expect epoch milliseconds, and the calendar uses the default time
        // zone.
        final long timestamp = Long.decode(value).longValue();
        GregorianCalendar ret = new GregorianCalendar();
        ret.setTime(new Date(timestamp));
        return ret;
      case DataTypes.IEEE_ADDRESS:
        // The decoded long becomes an 8-byte address through asBytes, most significant byte first;
        // typeToString(Object, int) turns it back with asLong.
        long x = Long.decode(value);
        return asBytes(x);
      default:
        throw new RuntimeException("Converting string to type " + DataTypes.typeToString(type) + " not supported.");
    }
  }

  /**
   * Returns a string representation of the value of the given type.
   *
   * @param value
   *          the value to convert to string
   * @param type
   *          the type of the value.
   * @return the string.
   */
  public final static String typeToString(Object value, int type) {
    // Inverse of stringToType over the same set of types. Integers print in decimal, so "0x10"
    // read in comes back as "16".
    switch (type) {
      case DataTypes.NULL:
        return null;
      case DataTypes.DATA_8_BIT:
      case DataTypes.DATA_16_BIT:
      case DataTypes.DATA_24_BIT:
      case DataTypes.DATA_32_BIT:
      case DataTypes.BITMAP_8_BIT:
      case DataTypes.BITMAP_16_BIT:
      case DataTypes.BITMAP_24_BIT:
      case DataTypes.BITMAP_32_BIT:
      case DataTypes.UNSIGNED_8_BIT_INT:
      case DataTypes.UNSIGNED_16_BIT_INT:
      case DataTypes.UNSIGNED_24_BIT_INT:
      case DataTypes.SIGNED_8_BIT_INT:
      case DataTypes.SIGNED_16_BIT_INT:
      case DataTypes.SIGNED_24_BIT_INT:
      case DataTypes.SIGNED_32_BIT_INT:
      case DataTypes.ENUM_8_BIT:
      case DataTypes.ENUM_16_BIT:
      case DataTypes.CLUSTER_ID:
      case DataTypes.ATTRIBUTE_ID:
      case DataTypes.BACNET_OID:
        return ((Integer)value).toString();
      case DataTypes.BOOLEAN:
        return ((Boolean)value).toString();
      case DataTypes.UNSIGNED_32_BIT_INT:
      case DataTypes.UNSIGNED_40_BIT_INT:
      case DataTypes.UNSIGNED_48_BIT_INT:
      case DataTypes.UTC_TIME:
        return ((Long)value).toString();
      case DataTypes.SEMI_PRECISION:
      case DataTypes.SINGLE_PRECISION:
        return ((Float)value).toString();
      case DataTypes.DOUBLE_PRECISION:
        return ((Double)value).toString();
      case DataTypes.CHAR_STRING:
      case DataTypes.OCTET_STRING:
        return (String)value;
      case DataTypes.TIME_OF_DAY:
      case DataTypes.DATE: {
        GregorianCalendar ret = (GregorianCalendar)value;
        // Calendars become epoch milliseconds, the form that stringToType reads back.
        long timestamp = ret.getTime().getTime();
        return Long.toString(timestamp);
      }
      case DataTypes.IEEE_ADDRESS: {
        byte[] bytes = (byte[])value;
        // The address bytes are read most significant first, matching asBytes.
        return Long.toString(asLong(bytes));
      }
      default:
        throw new RuntimeException("Converting type " + DataTypes.typeToString(type) + " to string not supported.");
    }
  }

  /**
   * Convert a long to a byte array
   *
   * @param pValue
   *          the long value to convert
   * @return The byte array
   */
  public final static byte[] asBytes(final long pValue) {
    // Big endian: array[0] holds bits 56-63 and array[7] bits 0-7. For example, 0x0102 gives six
    // zero bytes followed by 01 02.
    final byte[] array = new byte[8];
    array[7] = (byte)(pValue >> 0 & 0xFF);
    array[6] = (byte)(pValue >> 8 & 0xFF);
    array[5] = (byte)(pValue >> 16 & 0xFF);
    array[4] = (byte)(pValue >> 24 & 0xFF);
    array[3] = (byte)(pValue >> 32 & 0xFF);
    array[2] = (byte)(pValue >> 40 & 0xFF);
    array[1] = (byte)(pValue >> 48 & 0xFF);
    array[0] = (byte)(pValue >> 56 & 0xFF);
    return array;
  }

  /**
   * Shifts in each byte in order, first byte most significant: {01, 02} gives 258. With more than
   * 8 bytes the leading ones are shifted out, and an empty array gives 0.
   */
  public final static long asLong(final byte[] value) {
    long result = 0;
    for (int i = 0; i < value.length; i++) {
      result <<= 8;
      // The 0xFF mask stops a negative byte from sign extending over the bits already collected.
      result |= (value[i] & 0xFF);
    }
    return result;
  }

  /**
   * Null in gives null out, and an empty string gives an empty array. Characters that are not hex
   * digits make Integer.valueOf throw NumberFormatException.
   */
  public final static byte[] hexStringToBytes(String s) {
    if (null == s) {
      return null;
    }
    int length = s.length();
    if (length == 0) {
      return new byte[0];
    }
    // An odd length is padded with a leading 0, so "abc" becomes "0abc" and then {0x0a, 0xbc}.
    if (length % 2 != 0) { // add a leading 0
      s = "0" + s;
      length++;
    }
    final byte[] result = new byte[length / 2];
    for (int i = 0; i < result.length; i++) {
      // Each pair of characters is one byte, read with radix 16; values 0x80 to 0xFF become
      // negative Java bytes through the cast.
      result[i] = (byte)Integer.valueOf(s.substring(i * 2, (i * 2) + 2), 16).intValue();
    }
    return result;
  }

  /**
   * True for the four types that both encoders refuse and that getOctetsPerType sizes as -1.
   */
  public static boolean isContainerType(final int type) {
    return (type == DataTypes.ARRAY) || (type == DataTypes.STRUCTURE) ||
            (type == DataTypes.BAG) || (type == DataTypes.SET);
  }

}
