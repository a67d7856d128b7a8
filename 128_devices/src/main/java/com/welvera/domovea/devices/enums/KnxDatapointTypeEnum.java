/*
 * Describes a fixed set of KNX datapoint types, each pairing a major and minor number with a value
 * class, a validation regex and optional bounds, and converts values between strings and Java
 * objects for them. findByMajorAndMinor resolves a type and falls back to the generic entry whose
 * minor is -1. Text input is checked with matches and isInRangeAsString and converted with parse,
 * while format turns a typed value back into text. tryCast coerces numbers and the short "0-H:M:S"
 * and "d/M/yy" strings into the expected class. formatForZalnorenDatapointType checks class and
 * range before emitting that short form for times and dates.
 */
package com.welvera.domovea.devices.enums;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enumeration of common datapoint types.
 */
public enum KnxDatapointTypeEnum {

  /**
   * A minor of -1 marks the generic entry for a major. Every regex is compiled case-insensitively,
   * so "TRUE" also matches here, and parse reads it through Boolean.valueOf, which ignores case
   * too.
   */
  DPT1(1, -1, ValueTypeEnum.BOOLEAN, "DPT 1.xxx 1 bit : boolean value [0..1]",
      "^(true|false)$", false, true, "DPT-1", Boolean.class),

  /**
   * The "-0" alternative in several integer patterns parses to 0, e.g. Byte.parseByte("-0") gives
   * 0, which then passes the range check. Leading zeros are allowed, so "003" matches and parses
   * to 3.
   */
  DPT2(2, -1, ValueTypeEnum.NUMBER,
      "DPT 2.xxx 2 bits : Controlled value [0..3]",
      "^(0{0,2}[0-3]|-0)$", (byte) 0, (byte) 3, "DPT-2", Byte.class),

  DPT3(3, -1, ValueTypeEnum.NUMBER,
      "DPT 3.xxx 4 bits : Dimming Control [0..15]",
      "^(0{0,2}[0-9]|0?1[0-5]|-0)$", (byte) 0, (byte) 15, "DPT-3", Byte.class),

  DPT4(4, -1, ValueTypeEnum.NUMBER,
      "DPT 4.xxx 1 Byte : Character, for ASCII [0..127], for ISO 8859_1 [0..255]",
      "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5]|-0)$", (short) 0, (short) 255,
      "DPT-4", Short.class),

  DPT5(5, -1, ValueTypeEnum.NUMBER,
      "DPT 5.xxx 1 Byte : Unsigned Value, scaled values : Percent, angle, etc ... [0..255]",
      "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5]|-0)$", (short) 0, (short) 255,
      "DPT-5", Short.class),

  /**
   * Minor 1 narrows generic DPT5 to Float percentages, so "55.5" matches and parses to 55.5f,
   * whereas the generic entry only takes whole numbers up to 255.
   */
  DPT5_1(5, 1, ValueTypeEnum.DECIMAL, "DPT 5.001 DPT_Scaling: Percent [0.00..100.00]",
      "^([0-9]{1,2}(\\.[0-9]{1,2})?|100(\\.00)?|-0(\\.00)?)$", 0f,
      100f, "DPST-5-1", Float.class),

  DPT6(6, -1, ValueTypeEnum.NUMBER,
      "DPT 6.xxx 1 Byte : Signed value [-128..127]",
      "^(-?0?[0-9]?[0-9]|-?1[0-1][0-9]|-?12[0-7]|-128|-0)$", (byte) -128,
      (byte) 127, "DPT-6", Byte.class),

  DPT7(7, -1, ValueTypeEnum.NUMBER,
      "DPT 7.xxx 2 Bytes : Unsigned Value [0..65535]",
      "^([0-9]{1,4}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5]|-0)$", 0, 65535,
      "DPT-7", Integer.class),

  DPT8(8, -1, ValueTypeEnum.NUMBER,
      "DPT 8.xxx 2 Bytes : Signed counter value [-32768..32767]",
      "^(-?([0-2]?[0-9]{0,3}[0-9]|3[0-1][0-9]{3}|32[0-6][0-9]{2}|327[0-5][0-9]|3276[0-7])|-32768|-0)$",
      (short) -32768, (short) 32767, "DPT-8", Short.class),

  /**
   * The pattern admits up to six integer digits, so "-999999.99" matches but lies below the
   * minimum; only isInRangeAsString rejects it.
   */
  DPT9(9, -1, ValueTypeEnum.DECIMAL,
      "DPT 9.xxx 2 Bytes : Float Value used for temperatures [-671088,64..670760,96]",
      "^(-?[0-9]{1,6}(\\.[0-9]{1,2})?)$", -671088.64f, 670760.96f, "DPT-9",
      Float.class),

  DPT9_1(9, 1, ValueTypeEnum.DECIMAL, "DPT 9.001 DPT_Value_Temp: Temp °C [-273..670760]",
      "^(-?[0-9]{1,6}(\\.[0-9]{1,2})?)$", -273f, 670760f, "DPST-9-1",
      Float.class),

  DPT9_4(9, 4, ValueTypeEnum.DECIMAL, "DPT 9.004 DPT_Value_Lux: Luminosity Lux [0..670760]",
      "^([0-9]{1,6}(\\.[0-9]{1,2})?)$", 0f, 670760f, "DPST-9-4",
      Float.class),

  DPT9_5(9, 5, ValueTypeEnum.DECIMAL, "DPT 9.005 DPT_Value_Wsp: Wind Speed m/s [0..670760]",
      "^([0-9]{1,6}(\\.[0-9]{1,2})?)$", 0f, 670760f, "DPST-9-5",
      Float.class),

  DPT9_7(9, 7, ValueTypeEnum.DECIMAL, "DPT 9.007 DPT_Value_Humidity: Percentage [0..670760]",
      "^([0-9]{1,6}(\\.[0-9]{1,2})?)$", 0f, 670760f, "DPST-9-7",
      Float.class),

  /**
   * The bounds are built from local hours, minutes and seconds on the epoch day, the same day and
   * zone that parseTime produces, so compareTo against them compares only the time of day.
   */
  DPT10(10, -1, ValueTypeEnum.TIME,
      "DPT 10.xxx 3 Bytes : Time Day - Hour - Minute - Second (format = HH:MM:SS)",
      "^(([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9]))$", new Time(0, 0, 0),
      new Time(23, 59, 59), "DPT-10", Time.class),

  /**
   * The deprecated Date constructor counts years from 1900 and months from 0, so these bounds are
   * 1990-01-01 and 2089-12-31 at local midnight, matching the years the pattern allows; parseDate
   * also yields local midnight, so "2089/12/31" equals the maximum and is in range.
   */
  DPT11(11, -1, ValueTypeEnum.DATE,
      "DPT 11.xxx 3 Bytes : Date Day - Month - Year (format = YYYY/MM/DD) [1990/01/01..2089/12/31]",
      "^((199[0-9]|20[0-8][0-9])/(0[1-9]|1[0-2])/(0[1-9]|[1-2][0-9]|3[01]))$",
      new Date(90, 0, 1),
      new Date(189, 11, 31), "DPT-11", Date.class),

  DPT12(12, -1, ValueTypeEnum.NUMBER,
      "DPT 12.xxx 4 Bytes : Unsigned Value [0..4294967295]",
      "^(0?[0-9]{1,9}|[1-3][0-9]{9}|4[0-1][0-9]{8}|42[0-8][0-9]{7}|429[0-3][0-9]{6}|4294[0-8][0-9]{5}|42949[0-5][0-9]{4}|429496[0-6][0-9]{3}|4294967[0-1][0-9]{2}|42949672[0-8][0-9]|429496729[0-5]|-0)$",
      0L,
      4294967295L, "DPT-12", Long.class),

  DPT13(13, -1, ValueTypeEnum.NUMBER,
      "DPT 13.xxx 4 Bytes : Signed Value [-2147483648..2147483647]",
      "^(-?(0?[0-9]{1,9}|[1][0-9]{9}|2[0][0-9]{8}|21[0-3][0-9]{7}|214[0-6][0-9]{6}|2147[0-3][0-9]{5}|21474[0-7][0-9]{4}|214748[0-2][0-9]{3}|2147483[0-5][0-9]{2}|21474836[0-3][0-9]{1}|214748364[0-7])|-2147483648)$",
      Integer.MIN_VALUE, Integer.MAX_VALUE,
      "DPT-13", Integer.class),

  DPT14(14, -1, ValueTypeEnum.DECIMAL,
      "DPT 14.xxx 4 Bytes : Float Value [-2.14748e+009..2.14748e+009]",
      "(-?\\d{1,8}|-?1\\d{9}|-?20\\d{8}|-?21[0-3]\\d{7}|-?214[0-6]\\d{6}|-?2147[0-3]\\d{5}|-?21474[0-7]\\d{4}|-?214748[0-2]\\d{3}|-?2147483[0-5]\\d{2}|-?21474836[0-3]\\d{1}|-?214748364[0-7]|-2147483648)(\\.\\d{1,2})?",
      -2.1474836E09f, 2.1474836E09f, "DPT-14",
      Float.class),

  /**
   * Null bounds are not Comparable, so the range checks pass any non-null string; the 14-character
   * limit is enforced only by the pattern.
   */
  DPT16(16, -1, ValueTypeEnum.STRING,
      "DPT 16.xxx 14 Bytes : String value",
      ".{0,14}", null, null, "DPT-16", String.class),

  DPT20(20, -1, ValueTypeEnum.NUMBER,
      "DPT 20.xxx 1 Byte [0..255]", "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5]|-0)$",
      (short) 0, (short) 255, "DPT-20", Short.class),

  DPT20_102(20, 102, ValueTypeEnum.NUMBER,
      "DPT 20.102 DPT_HVACMode [0..255] (0:Auto, 1:Comfort, 2:Standby, 3:Economy, 4:Protection, etc.)",
      "^([01]?[0-9]?[0-9]|2[0-4][0-9]|25[0-5]|-0)$",
      (short) 0, (short) 255, "DPST-20-102", Short.class),;

  private static final Logger LOGGER = LoggerFactory.getLogger(KnxDatapointTypeEnum.class);

  private static final String LOG_INVALID_VALUE = "Invalid value [%s]";

  private static final String DEFAULT_DATE_PATTERN = "yyyy/MM/dd";

  private static final String DEFAULT_TIME_PATTERN = "HH:mm:ss";

  /**
   * Appears only in a debug message of tryCast; tryParseKNXTime checks the form with its own
   * regex.
   */
  private static final String DEFAULT_ZALNOREN_DPTTIME_TIME_PATTERN = "0-HH:mm:ss";

  private static final String DEFAULT_ZALNOREN_DPTDATE_DATE_PATTERN = "dd/M/yy";

  private static final String DEFAULT_ZALNOREN_DPTDATE_DATE_PATTERN_FORMAT = "d/M/yy";

  private static final String ILLEGALSTATE_HEADER = "objectClass not handled : ";

  //lazily filled lookup table keyed by "major:minor"
  private static final Map<String, KnxDatapointTypeEnum> MAJOR_MINOR_MAP = new HashMap<>();

  /**
   * Returns the entry stored with minor -1 for this major, or null when the major has none, e.g.
   * 15.
   */
  public static KnxDatapointTypeEnum findGenericDatapointByMajor(final int major) {
    return findByMajorAndMinor(major, -1);
  }

  public static KnxDatapointTypeEnum findByMajorAndMinor(final int major, final int minor) {
    // The map is filled on the first call while holding its monitor, so two threads cannot both
    // fill it; later calls find it non-empty and skip the loop.
    synchronized (MAJOR_MINOR_MAP) {
      if (MAJOR_MINOR_MAP.isEmpty()) {
        for (KnxDatapointTypeEnum datapointType : KnxDatapointTypeEnum.values()) {
          // Keys use the same text form as the lookup below, e.g. DPT9_1 is stored under "9:1" and
          // DPT9 under "9:-1".
          MAJOR_MINOR_MAP.put(datapointType.getMajor() + ":" + datapointType.getMinor(), datapointType);
        }
      }
    }
    KnxDatapointTypeEnum datapointType = MAJOR_MINOR_MAP.get(major + ":" + minor);
    // An unlisted specific minor falls back to the generic entry: (9, 3) finds nothing under "9:3"
    // and returns DPT9, while (9, 1) returns DPT9_1. The recursive call passes -1, so it cannot
    // recurse again and returns null when the major itself is unknown.
    if (datapointType == null && minor != -1) {
      //on cherche une définition pour le génerique
      datapointType = KnxDatapointTypeEnum.findByMajorAndMinor(major, -1);
    }
    return datapointType;
  }

  private final int major;

  private final int minor;

  private final ValueTypeEnum valueType;

  private final String displayName;

  private final String identifier;

  private final String pattern;

  /**
   * Compiled once in the constructor, so matches never recompiles; getPattern returns the
   * uncompiled text.
   */
  private final Pattern compiledPattern;

  /**
   * The constructor's type parameter ties both bounds to expectedObjectClass, or leaves them null;
   * the range checks rely on that to compare like with like.
   */
  private final Object minValue;

  private final Object maxValue;

  private final Class<?> expectedObjectClass;

  <T> KnxDatapointTypeEnum(int major, int minor, ValueTypeEnum valueType, String displayName, String pattern, T minValue, T maxValue,
                           String identifier, Class<T> expectedObjectClass) {
    this.major = major;
    this.minor = minor;
    this.valueType = valueType;
    this.displayName = displayName;
    this.pattern = pattern;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.identifier = identifier;
    this.expectedObjectClass = expectedObjectClass;
    this.compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getIdentifier() {
    return identifier;
  }

  public Class<?> getExpectedObjectClass() {
    return this.expectedObjectClass;
  }

  public int getMajor() {
    return this.major;
  }

  public int getMinor() {
    return this.minor;
  }

  /**
   * True for the Byte, Short, Integer, Long and Float entries, false for DPT1, DPT10, DPT11 and
   * DPT16.
   */
  public boolean isNumeric() {
    return Number.class.isAssignableFrom(this.expectedObjectClass);
  }

  public String format(Object value, final RoundingModeEnum roundingMode) {
    if (value == null) {
      return null;
    }
    // The static format dispatches on the entry's expected class, not on the value's runtime
    // class, so value must already be of that class (tryCast can convert it first); an Integer
    // given to a Float entry fails its cast with ClassCastException.
    return KnxDatapointTypeEnum.format(value, this.expectedObjectClass,
        roundingMode);
  }

  private static String format(Object value, Class<?> objectClass,
                               RoundingModeEnum roundingMode) {
    String formattedValue = null;
    // The Date branch below also serves Time entries, because Time extends Date; formatDate then
    // tells them apart.
    if (Boolean.class.isAssignableFrom(objectClass)) {
      formattedValue = String.format(Locale.ENGLISH, "%b", (Boolean) value);
    } else if (Number.class.isAssignableFrom(objectClass)) {
      formattedValue = KnxDatapointTypeEnum.formatNumber((Number) value,
          objectClass, roundingMode);
    } else if (String.class.isAssignableFrom(objectClass)
        || Character.class.isAssignableFrom(objectClass)) {
      formattedValue = String.format(Locale.ENGLISH, "%s", value);
    } else if (Date.class.isAssignableFrom(objectClass)) {
      formattedValue = KnxDatapointTypeEnum.formatDate((Date) value,
          objectClass);
    } else {
      throw new IllegalStateException(KnxDatapointTypeEnum.ILLEGALSTATE_HEADER
          + objectClass);
    }
    return formattedValue;
  }

  private static String formatNumber(Number value, Class<?> objectClass,
                                     RoundingModeEnum roundingMode) {
    String formattedValue = null;
    if (Float.class.isAssignableFrom(objectClass)) {
      // Only Float and Double go through roundingMode; the integer classes print their exact
      // decimal value.
      formattedValue = roundingMode.formatRounded(((Float) value).floatValue());
    } else if (Integer.class.isAssignableFrom(objectClass)) {
      formattedValue = Integer.toString(((Integer) value).intValue());
    } else if (Long.class.isAssignableFrom(objectClass)) {
      formattedValue = Long.toString(((Long) value).longValue());
    } else if (Short.class.isAssignableFrom(objectClass)) {
      formattedValue = Short.toString(((Short) value).shortValue());
    } else if (Byte.class.isAssignableFrom(objectClass)) {
      formattedValue = Byte.toString(((Byte) value).byteValue());
    } else if (Double.class.isAssignableFrom(objectClass)) {
      formattedValue = roundingMode
          .formatRounded(((Double) value).doubleValue());
    } else {
      throw new IllegalStateException(KnxDatapointTypeEnum.ILLEGALSTATE_HEADER
          + objectClass);
    }
    return formattedValue;
  }

  private static String formatDate(Date value, Class<?> objectClass) {
    String formattedValue;
    // Times and dates are formatted in the default time zone, so a Time built from local hours,
    // minutes and seconds, as tryParseKNXTime builds it, prints the hour it was given.
    final boolean marker = Time.class.isAssignableFrom(objectClass);
    if (marker) {
      final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
          KnxDatapointTypeEnum.DEFAULT_TIME_PATTERN);
      simpleDateFormat.setTimeZone(TimeZone.getDefault());
      simpleDateFormat.setLenient(false);
      formattedValue = simpleDateFormat.format(value);
    } else {
      // A DPT11 value prints as yyyy/MM/dd, the same form parseDate reads, e.g. 1990-01-01 gives
      // "1990/01/01".
      final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
          KnxDatapointTypeEnum.DEFAULT_DATE_PATTERN);
      simpleDateFormat.setLenient(false);
      formattedValue = simpleDateFormat.format(value);
    }

    return formattedValue;
  }

  public boolean accepts(Object value) {
    // Null passes, and so do subclasses, so a Time is accepted by DPT11, whose expected class is
    // Date.
    return value == null
        || this.expectedObjectClass.isAssignableFrom(value.getClass());
  }

  public boolean matches(String value) {
    // Null counts as matching. Matcher.matches needs the whole input to match, so the DPT14
    // pattern, which has no ^ and $, still rejects trailing text.
    return value == null || this.compiledPattern.matcher(value).matches();
  }

  @SuppressWarnings("unchecked")
  public <T> T parse(String value) {
    if (value == null) {
      return null;
    }
    // The static parse chooses by expectedObjectClass; the unchecked cast assumes the caller's T
    // is that class, otherwise a ClassCastException surfaces at the caller's assignment.
    return (T) KnxDatapointTypeEnum
        .parse(value, this.expectedObjectClass);
  }

  private static <T> T parse(String value, Class<?> objectClass) {
    T parsedValue = null;
    if (Boolean.class.isAssignableFrom(objectClass)) {
      // Boolean.valueOf yields true only for "true" in any case; every other string, including
      // "1", becomes false, so matches is what rejects such input.
      parsedValue = (T) Boolean.valueOf(value);
    } else if (Number.class.isAssignableFrom(objectClass)) {
      parsedValue = (T) KnxDatapointTypeEnum.parseNumber(value,
          objectClass);
    } else if (String.class.isAssignableFrom(objectClass)
        || Character.class.isAssignableFrom(objectClass)) {
      parsedValue = (T) value;
    } else if (Time.class.isAssignableFrom(objectClass)) {
      parsedValue = (T) KnxDatapointTypeEnum.parseTime(value);
    } else if (Date.class.isAssignableFrom(objectClass)) {
      parsedValue = (T) KnxDatapointTypeEnum.parseDate(value);
    } else {
      throw new IllegalStateException(KnxDatapointTypeEnum.ILLEGALSTATE_HEADER
          + objectClass);
    }
    return parsedValue;
  }

  private static Number parseNumber(String value, Class<?> objectClass) {
    Number parsedValue;
    boolean marker = Float.class.isAssignableFrom(objectClass);
    if (marker) {
      // BigDecimal accepts forms such as "1.50" or "1e3"; the integer parsers below reject any
      // decimal point, so "5.0" for a Short entry throws NumberFormatException.
      parsedValue = new BigDecimal(value).floatValue();
    } else {
      marker = Integer.class.isAssignableFrom(objectClass);
      if (marker) {
        // The integer parsers also throw NumberFormatException for text outside their class's
        // range, e.g. "300" for a Byte entry.
        parsedValue = Integer.parseInt(value);
      } else {
        marker = Long.class.isAssignableFrom(objectClass);
        if (marker) {
          parsedValue = Long.parseLong(value);
        } else {
          marker = Byte.class.isAssignableFrom(objectClass);
          if (marker) {
            parsedValue = Byte.parseByte(value);
          } else {
            marker = Short.class.isAssignableFrom(objectClass);
            if (marker) {
              parsedValue = Short.parseShort(value);
            } else {
              marker = Double.class.isAssignableFrom(objectClass);
              if (marker) {
                parsedValue = new BigDecimal(value).doubleValue();
              } else {
                throw new IllegalStateException(KnxDatapointTypeEnum.ILLEGALSTATE_HEADER
                    + objectClass);
              }
            }
          }
        }
      }
    }

    return parsedValue;
  }

  private static Time parseTime(String value) {
    Time parsedValue;
    try {
      // A new SimpleDateFormat is made per call because SimpleDateFormat is not thread-safe and
      // the enum constants are shared.
      final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(KnxDatapointTypeEnum.DEFAULT_TIME_PATTERN);
      simpleDateFormat.setLenient(false);
      // Only the time of day is set, so the result falls on the epoch day in the default zone;
      // non-lenient parsing makes "24:00:00" or "12:60:00" throw.
      final Date date = simpleDateFormat.parse(value);
      parsedValue = new Time(date.getTime());
    } catch (ParseException pe) {
      // The checked ParseException becomes an unchecked IllegalArgumentException, which parse and
      // isInRangeAsString pass on to their callers.
      throw new IllegalArgumentException("value [" + value
          + "] is not a time formatted string. It should stick to format : "
          + KnxDatapointTypeEnum.DEFAULT_TIME_PATTERN);
    }
    return parsedValue;
  }

  /**
   * Like parseTime, this parses in the default time zone. Non-lenient parsing makes a value like
   * "2021/02/30" throw instead of rolling over into March.
   */
  private static Date parseDate(String value) {
    Date parsedValue;
    try {
      final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(KnxDatapointTypeEnum.DEFAULT_DATE_PATTERN);
      simpleDateFormat.setTimeZone(TimeZone.getDefault());
      simpleDateFormat.setLenient(false);
      parsedValue = simpleDateFormat.parse(value);
    } catch (ParseException pe) {
      throw new IllegalArgumentException("value [" + value
          + "] is not a date formatted string. It should stick to format : "
          + KnxDatapointTypeEnum.DEFAULT_DATE_PATTERN);
    }
    return parsedValue;
  }

  public ValueTypeEnum getValueType() {
    return this.valueType;
  }

  public String getPattern() {
    return this.pattern;
  }

  public Object getMinValue() {
    return this.minValue;
  }

  public String getMinValueAsString() {
    if (this.minValue == null) {
      return null;
    }
    // Time is checked before Date because Time extends Date: DPT10's bounds print as "00:00:00"
    // and "23:59:59", DPT11's as "1990/01/01" and "2089/12/31".
    if (this.minValue instanceof Time) {
      SimpleDateFormat timeFormat = new SimpleDateFormat(KnxDatapointTypeEnum.DEFAULT_TIME_PATTERN);
      timeFormat.setLenient(false);
      return timeFormat.format((Time) this.minValue);
    } else if (this.minValue instanceof Date) {
      SimpleDateFormat dateFormat = new SimpleDateFormat(KnxDatapointTypeEnum.DEFAULT_DATE_PATTERN);
      dateFormat.setLenient(false);
      return dateFormat.format((Date) this.minValue);
    }
    // Numeric bounds print through toString, e.g. DPT5_1's 100f gives "100.0".
    return this.minValue.toString();
  }

  public Object getMaxValue() {
    return this.maxValue;
  }

  public String getMaxValueAsString() {
    if (this.maxValue == null) {
      return null;
    }
    // Mirrors getMinValueAsString for the upper bound; DPT16 returns null here.
    if (this.maxValue instanceof Time) {
      SimpleDateFormat timeFormat = new SimpleDateFormat(KnxDatapointTypeEnum.DEFAULT_TIME_PATTERN);
      timeFormat.setLenient(false);
      return timeFormat.format((Time) this.maxValue);
    } else if (this.maxValue instanceof Date) {
      SimpleDateFormat dateFormat = new SimpleDateFormat(KnxDatapointTypeEnum.DEFAULT_DATE_PATTERN);
      dateFormat.setLenient(false);
      return dateFormat.format((Date) this.maxValue);
    }
    return this.maxValue.toString();
  }

  public Object tryCast(Object value) {
    // Null and values already of the expected class come back unchanged; anything else goes to the
    // static tryCast, which may return null.
    if (value != null
        && !this.expectedObjectClass.isAssignableFrom(value.getClass())) {
      return KnxDatapointTypeEnum.tryCast(value,
          this.expectedObjectClass);
    }
    return value;
  }

  private static Object tryCast(Object value, Class<?> objectClass) {

    // Stays null, rather than throwing, for each combination not converted: a String for a numeric
    // entry, a Date for DPT10, a string that fails the short-form parse, or a number outside the
    // Integer, Short or Byte range.
    Object castedValue = null;
    if (Number.class.isAssignableFrom(objectClass)
        && Number.class.isAssignableFrom(value.getClass())) {
      castedValue = KnxDatapointTypeEnum.castNumber((Number) value,
          objectClass);
    } else if (Time.class.isAssignableFrom(objectClass) && value instanceof String) {
      try {
        // Only the "0-H:M:S" form is tried here, not HH:mm:ss; a parse failure is logged at debug
        // level and leaves castedValue null.
        castedValue = KnxDatapointTypeEnum.tryParseKNXTime((String) value);
      } catch (ParseException ex) {
        LOGGER.debug(
            "value [%] is not a date formatted string. It should stick to format : %",
            value, KnxDatapointTypeEnum.DEFAULT_ZALNOREN_DPTTIME_TIME_PATTERN);
      }
    } else if (Date.class.isAssignableFrom(objectClass) && value instanceof String) {
      try {
        // Only the "d/M/yy" form is tried, not yyyy/MM/dd; a failure is logged at debug level and
        // leaves castedValue null.
        castedValue = KnxDatapointTypeEnum.tryParseKNXDate((String) value);
      } catch (ParseException ex) {
        LOGGER.debug(
            "value [%] is not a date formatted string. It should stick to format : %",
            value, KnxDatapointTypeEnum.DEFAULT_ZALNOREN_DPTDATE_DATE_PATTERN);
      }
    }
    return castedValue;

  }

  /**
   * Parses the "0-H:M:S" form, where each field has one or two digits. For example, "0-7:05:09"
   * gives the local time 07:05:09. Hours of 24 or more, and minutes or seconds of 60 or more, are
   * rejected.
   */
  private static Time tryParseKNXTime(String value) throws ParseException {

    Time castedValue;

    final Pattern knxDatePattern = Pattern.compile("^0-(\\d{1,2}):(\\d{1,2}):(\\d{1,2})$", Pattern.CASE_INSENSITIVE);
    final Matcher matcher = knxDatePattern.matcher(value);

    // Any other shape, e.g. "07:05:09" without the "0-" prefix, fails the match and throws
    // ParseException.
    if (matcher.matches()) {
      try {

        final String sHours = matcher.group(1);
        final String sMinutes = matcher.group(2);
        final String sSeconds = matcher.group(3);

        final int hours = Integer.parseInt(sHours);
        final int minutes = Integer.parseInt(sMinutes);
        final int seconds = Integer.parseInt(sSeconds);

        // The regex allows no sign, so only the upper limits need checking: "0-24:00:00" or
        // "0-7:60:00" fails here.
        if (!(hours < 24 && minutes < 60 && seconds < 60)) {
          throw new ParseException(String.format(KnxDatapointTypeEnum.LOG_INVALID_VALUE, value), 0);
        }
        // The Time is built from the local hours, minutes and seconds, like the range bounds and
        // the default time zone used when printing.
        castedValue = new Time(hours, minutes, seconds);
      } catch (IllegalArgumentException iae) {

        final String message = String.format(KnxDatapointTypeEnum.LOG_INVALID_VALUE, value);
        LOGGER.debug(message, iae);
        throw new ParseException(message, 0);

      }
    } else {
      throw new ParseException(String.format(KnxDatapointTypeEnum.LOG_INVALID_VALUE, value), 0);
    }
    return castedValue;
  }

  private static Date tryParseKNXDate(String value) throws ParseException {

    Date castedValue;

    final Pattern knxDatePattern = Pattern.compile("^(\\d{1,2})/(\\d{1,2})/(\\d{1,2})$", Pattern.CASE_INSENSITIVE);
    final Matcher matcher = knxDatePattern.matcher(value);

    if (matcher.matches()) {
      try {

        final String sDay = matcher.group(1);
        final String sMonth = matcher.group(2);
        final String sYear = matcher.group(3);

        final int day = Integer.parseInt(sDay);
        final int month = Integer.parseInt(sMonth);
        final int year = Integer.parseInt(sYear);
        final Calendar calendar = new GregorianCalendar();
        calendar.setLenient(false);
        // clear() zeroes the time fields, so the result is local midnight, comparable with
        // parseDate's output and DPT11's bounds.
        calendar.clear();
        // Two-digit years pivot at 90: 90 to 99 become 1990 to 1999 and 0 to 89 become 2000 to
        // 2089, the same span as DPT11's bounds; e.g. "5/3/21" gives 5 March 2021.
        calendar.set(Calendar.YEAR, year >= 90 ? 1900 + year : 2000 + year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        // Because the calendar is non-lenient, getTime throws IllegalArgumentException for
        // impossible fields such as day 31 of month 2 or month 13; the catch below turns it into
        // ParseException.
        castedValue = calendar.getTime();
      } catch (IllegalArgumentException iae) {

        final String message = String.format(KnxDatapointTypeEnum.LOG_INVALID_VALUE, value);
        LOGGER.debug(message, iae);
        throw new ParseException(message, 0);

      }
    } else {
      throw new ParseException(String.format(KnxDatapointTypeEnum.LOG_INVALID_VALUE, value), 0);
    }
    return castedValue;
  }

  private static Number castNumber(Number value, Class<?> objectClass) {
    // Float, Long and Double conversions have no range check, so a Double 3.9 becomes Long 3.
    // Integer, Short and Byte stay null when value.longValue() lies outside the class range, e.g.
    // 200 for Byte. That test truncates first, so 127.9 passes for Byte and becomes 127. Only the
    // class range is checked here; the entry's bounds are left to the range checks.
    Number castedNumber = null;
    {
      if (Float.class.isAssignableFrom(objectClass)) {
        castedNumber = value.floatValue();
      } else {
        if (Integer.class.isAssignableFrom(objectClass)) {
          if (value.longValue() >= Integer.MIN_VALUE
              && value.longValue() <= Integer.MAX_VALUE) {
            castedNumber = value.intValue();
          }
        } else {
          if (Long.class.isAssignableFrom(objectClass)) {
            castedNumber = value.longValue();
          } else {
            if (Short.class.isAssignableFrom(objectClass)) {
              if (value.longValue() >= Short.MIN_VALUE
                  && value.longValue() <= Short.MAX_VALUE) {
                castedNumber = value.shortValue();
              }
            } else {
              if (Byte.class.isAssignableFrom(objectClass)) {
                if (value.longValue() >= Byte.MIN_VALUE
                    && value.longValue() <= Byte.MAX_VALUE) {
                  castedNumber = value.byteValue();
                }
              } else {
                if (Double.class.isAssignableFrom(objectClass)) {
                  castedNumber = value.doubleValue();
                } else {
                  throw new IllegalStateException("objectClass [" + objectClass
                      + "] not handled");
                }
              }
            }
          }
        }
      }
    }
    return castedNumber;

  }

  public boolean isInRangeAsString(String value) {
    // A null string is out of range because acceptsNull returns false. Otherwise the text is
    // parsed once for each bound, so text that parse rejects throws, e.g. NumberFormatException
    // for "abc" on a numeric entry, instead of returning false.
    if (value == null) {
      return this.acceptsNull();
    }
    return this.isGreaterOrEqualThanMinAsString(value)
        && this.isLowerOrEqualThanMaxAsString(value);
  }

  private <T> boolean isInRange(T value) {
    // formatForZalnorenDatapointType calls this only after accepts, so value shares the class of
    // the bounds.
    if (value == null) {
      return this.acceptsNull();
    }
    return this.isGreaterOrEqualThanMin(value)
        && this.isLowerOrEqualThanMax(value);
  }

  private boolean isGreaterOrEqualThanMinAsString(String value) {
    return this.isGreaterOrEqualThanMin(this.parse(value));
  }

  private boolean isLowerOrEqualThanMaxAsString(String value) {
    return this.isLowerOrEqualThanMax(this.parse(value));
  }

  private <T> boolean isGreaterOrEqualThanMin(T value) {
    // Null counts as below the minimum. A bound that is not Comparable, as DPT16's null, imposes
    // no limit. The raw compareTo needs value to be of the bound's class; for DPT5_1, 0f compared
    // with 55.5f gives -1, so 55.5f passes.
    if (value == null) {
      return false;
    }
    final Object minVal = this.getMinValue();
    if (minVal instanceof Comparable) {
      return ((Comparable) minVal).compareTo(value) <= 0;
    }
    return true;
  }

  private <T> boolean isLowerOrEqualThanMax(T value) {
    if (value == null) {
      return false;
    }
    final Object maxVal = this.getMaxValue();
    // For DPT5_1, 100f compared with 100.5f gives -1, so 100.5f is above the maximum and fails.
    if (maxVal instanceof Comparable) {
      return ((Comparable) maxVal).compareTo(value) >= 0;
    }
    return true;
  }

  private boolean acceptsNull() {
    // Returns false for every entry, so null is never in range.
    return false;
  }

  //Datapoint Type pour formater les valeurs selon Zalnoren
  public Object formatForZalnorenDatapointType(Object value) {
    // Class is checked first and range second, each failure throwing IllegalArgumentException with
    // its own message; null passes accepts but fails isInRange, so it gets the range message.
    if (this.accepts(value)) {
      if (this.isInRange(value)) {
        Object formattedZalnorenValue;
        if (value instanceof Time) {
          // Times become "0-" plus zero-padded HH:MM:SS, e.g. 07:05:09 gives "0-07:05:09", the
          // form tryParseKNXTime reads back.
          final String sValue = String.format("0-%tH:%tM:%tS", (Time) value,
              (Time) value, (Time) value);
          formattedZalnorenValue = sValue;
        } else if (value instanceof Date) {
          // %te gives the unpadded day, %tm the two-digit month and %ty the two-digit year; for 5
          // March 2021 "5/03/21" becomes "5/3/21", which tryParseKNXDate accepts.
          final String sValue = String.format(
                  "%te/%tm/%ty", (Date) value,
                  (Date) value, (Date) value)
              .replaceAll("/0", "/"); //strip leading zeros of month and year
          formattedZalnorenValue = sValue;
        } else {
          // Numbers, booleans and strings are returned as the objects themselves, not as text.
          formattedZalnorenValue = value;
        }
        return formattedZalnorenValue;
      }
      throw new IllegalArgumentException("Value [" + value
          + "] is not in range : [" + this.getMinValueAsString() + " - "
          + this.getMaxValueAsString() + "]");
    }
    throw new IllegalArgumentException("Value [" + value
        + "] is not in acceptable for " + this);
  }

}
