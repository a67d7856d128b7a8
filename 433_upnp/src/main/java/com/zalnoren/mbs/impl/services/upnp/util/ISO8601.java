/*
 * Converts between ISO 8601 text and Java time values: parsers turn date, time, date-time and
 * offset-bearing strings into a Date or a Long of milliseconds, and formatters turn those values
 * back into text. These strings include reduced, ordinal and week forms. Each public parser calls
 * a private parse...ToCalendar method. That method checks the characters, picks a layout from the
 * length and the positions of hyphens, W, colons and separators, and sets only the matching fields
 * on a cleared Calendar whose zone is left null. Formatters work the other way, choosing the
 * output shape from which Calendar fields are set. Shared static state is read-only: the symbol
 * map and two zones fixed at class load.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class ISO8601 {
  
  /**
   * The String forms are used with indexOf and as simbolSet keys; the char forms are compared
   * directly against character arrays.
   */
  private static final String TIME_SEPARATOR     = "T";
  private static final String TIME_SEPARATOR_LOW = "t";
  private static final String WEEK_SEPARATOR     = "W";
  private static final char C_WEEK_SEPARATOR     = 'W';
  private static final char C_WEEK_SEPARATOR_LOW = 'w';
  private static final String UTC_MODIFIER       = "Z";
  private static final String DASH               = "-";
  private static final char C_DASH               = '-';
  private static final String PLUS               = "+";
  private static final String COLON              = ":";
  private static final String COMMA              = ",";
  private static final String DOT                = ".";
  
  /**
   * Zero-offset zone, set briefly on zone-less calendars so their fields can be read, and used by
   * parseTime and timeToString(long).
   */
  private final static TimeZone GMT = TimeZone.getTimeZone("GMT+00.00");
  /**
   * Captured once when the class loads, so a later TimeZone.setDefault call does not change what
   * these methods use.
   */
  private final static TimeZone DEFAULT_TZ = TimeZone.getDefault();
  
  /**
   * Used only as a set of allowed single-character strings, each mapped to itself; checkDate looks
   * every input character up here.
   */
  private static Map simbolSet;

  static {
    // Holds 18 entries: eight separator symbols and ten digits. Any other character, including
    // letters other than T, W and Z, makes checkDate throw.
    simbolSet = new HashMap(18, 1.0f);
    simbolSet.put(TIME_SEPARATOR, TIME_SEPARATOR);
    simbolSet.put(WEEK_SEPARATOR, WEEK_SEPARATOR);
    simbolSet.put(UTC_MODIFIER, UTC_MODIFIER);
    simbolSet.put(DASH, DASH);
    simbolSet.put(PLUS, PLUS);
    simbolSet.put(COLON, COLON);
    simbolSet.put(COMMA, COMMA);
    simbolSet.put(DOT, DOT);
    simbolSet.put("1", "1");
    simbolSet.put("2", "2");
    simbolSet.put("3", "3");
    simbolSet.put("4", "4");
    simbolSet.put("5", "5");
    simbolSet.put("6", "6");
    simbolSet.put("7", "7");
    simbolSet.put("8", "8");
    simbolSet.put("9", "9");
    simbolSet.put("0", "0");
  }

  private ISO8601() {
  }

  /**
   * Returns new Date(Long.MIN_VALUE) as a no-result marker when the layout reaches a branch that
   * sets nothing. Bad characters, bad digits or an unknown length throw instead.
   */
  public static Date parseDate(final String date) {
    Calendar cl = parseDateToCalendar(date);
    if(cl == null) {
      return new Date(Long.MIN_VALUE);
    }
    // Setting the default zone before getTime makes the parsed fields count as local time, so
    // "2020-01-02" yields local midnight of that day.
    cl.setTimeZone(DEFAULT_TZ);
    return cl.getTime();
  }
  
  /**
   * Same contract as parseDate. An offset after the time, as in "10:00:00+01:00", makes
   * parseTimeToCalendar throw, because no time layout has that length.
   */
  public static Date parseDateTime(final String dateTime) {
    Calendar cl = parseDateTimeToCalendar(dateTime);
    if(cl == null) {
      return new Date(Long.MIN_VALUE);
    }
    cl.setTimeZone(DEFAULT_TZ);
    return cl.getTime();
  }
  
  /**
   * The zone comes from the string's offset, or is the default zone when the string has none.
   */
  public static Date parseDateTimeTZ(final String dateTimeTZ) {
    Calendar cl = parseDateTimeTZToCalendar(dateTimeTZ);
    if(cl == null) {
      return new Date(Long.MIN_VALUE);
    }
    // A null zone means the time part had no offset; parseDateTimeTZToCalendar leaves it null so
    // this default can be applied.
    if(cl.getTimeZone() == null) {
      cl.setTimeZone(DEFAULT_TZ);
    }
    return cl.getTime();
  }
  
  /**
   * Returns milliseconds within the day, moved from GMT into the default zone and wrapped into
   * 0..86399999. A time without an offset is read in the default zone.
   */
  public static Long parseTimeTZ(final String timeTZ) {
    Calendar cl = parseTimeTZToCalendar(timeTZ);
    if(cl == null) {
      return new Long(Long.MIN_VALUE);
    }
    if(cl.getTimeZone() == null) {
      cl.setTimeZone(DEFAULT_TZ);
    }
    // Example with a default zone of UTC+1 and no DST: "10:00+02:00" is 08:00 GMT, which is
    // 28,800,000 ms. Adding 3,600,000 gives 32,400,000, that is 09:00 local.
    return new Long(adjustToDefaultTimeZone(cl.getTimeInMillis()));
  }
  
  /**
   * Returns milliseconds since midnight for the parsed time fields. For example, "12:34:56" gives
   * 45,296,000 and "--30" gives 30,000.
   */
  public static Long parseTime(final String time) {
    Calendar cl = parseTimeToCalendar(time);
    if(cl == null) {
      return new Long(Long.MIN_VALUE);
    }
    // With GMT, the cleared date of 1 January 1970 adds nothing, so getTimeInMillis is the time of
    // day itself.
    cl.setTimeZone(GMT);
    return new Long(cl.getTimeInMillis());
  }
  
  /**
   * Renders a millisecond count as basic hhmmss in GMT. For example, 45,296,000 gives "123456". A
   * value of a day or more rolls into later days and only its time part is shown, so 90,000,000
   * gives "010000".
   */
  public static String timeToString(final long time) {
    Calendar cl = getEmptyDate();
    cl.setTimeZone(GMT);
    cl.set(Calendar.AM_PM, 0);
    cl.setTimeInMillis(time);
    return timeToString(cl);
  }
  
  
  /**
   * Treats timeTZ as local milliseconds in the default zone and renders it with that zone's
   * offset. This is the counterpart of parseTimeTZ.
   */
  public static String timeTZToString(final long timeTZ) {
    Calendar cl = getEmptyDate();
    cl.setTimeZone(DEFAULT_TZ);
    cl.set(Calendar.AM_PM, 0);
    // adjustToGTM turns the local time of day into a GMT instant, so the default-zone calendar
    // shows the original local time. With UTC+1, 1,800,000 (00:30) becomes 84,600,000 and prints
    // as "003000+01:00".
    cl.setTimeInMillis(adjustToGTM(timeTZ));
    return timeTZToString(cl);
  }
  
  /**
   * Filling the calendar from an instant sets every field, so the result is the basic date, "T",
   * basic time and an extended offset. An example is "20200102T103000+01:00".
   */
  public static String dateTimeTZToString(final Date dateTimeTZ) {
    Calendar cl = getEmptyDate();
    cl.setTimeZone(DEFAULT_TZ);
    cl.set(Calendar.AM_PM, 0);
    cl.setTime(dateTimeTZ);
    return dateTimeTZToString(cl);
  }
  
  /**
   * Every field is set by setTime, so dateToString always takes its YYYYMMDD branch here, using
   * the local date in the default zone.
   */
  public static String dateToString(final Date date) {
    Calendar cl = getEmptyDate();
    cl.setTimeZone(DEFAULT_TZ);
    cl.set(Calendar.AM_PM, 0);
    cl.setTime(date);
    return dateToString(cl);
  }
  
  /**
   * Produces local YYYYMMDDThhmmss with no offset suffix.
   */
  public static String dateTimeToString(final Date dateTime) {
    Calendar cl = getEmptyDate();
    cl.setTimeZone(DEFAULT_TZ);
    cl.set(Calendar.AM_PM, 0);
    cl.setTime(dateTime);
    return dateTimeToString(cl);
  }
  
  /* Internal */
  
  private static final int MILLIS_PER_SECOND = 1000;
  private static final int SECONDS_PER_MINUTE = 60;
  /**
   * 86,400 seconds times 1000 gives 86,400,000, well within int range.
   */
  private static final int MILLIS_PER_24_HOURS = Integer.valueOf("86400", 10).intValue() * MILLIS_PER_SECOND;
  // decimal fraction of a minute or hour converted to the next smaller unit
  private static final float MINUTE = 0.06F;
  
  /**
   * Moves a GMT time of day into the default zone. The raw offset plus the DST offset in force at
   * millisInGMT is added, and the result is wrapped into one day. With UTC+1, 23:30 GMT
   * (84,600,000) plus 3,600,000 gives 88,200,000, which wraps to 1,800,000, that is 00:30.
   */
  private static long adjustToDefaultTimeZone(final long millisInGMT) {
    final Calendar calendar = getEmptyDate();
    calendar.setTimeZone(DEFAULT_TZ);
    calendar.setTimeInMillis(millisInGMT);
    // DST_OFFSET is read after setTimeInMillis, so it is the offset at that instant, which for a
    // time-of-day value falls on 1 January 1970.
    final long offset = (long)( DEFAULT_TZ.getRawOffset() + calendar.get(Calendar.DST_OFFSET));
    return adjustMillisInDay(millisInGMT + offset);
  }
  /**
   * Inverse of adjustToDefaultTimeZone. The local time of day is split into calendar fields so the
   * zone offset for that local time can be read, then the offset is subtracted and the result
   * wrapped.
   */
  private static long adjustToGTM(final long millisInDefault) {
    final Calendar calendar = getEmptyDate();
    calendar.setTimeZone(DEFAULT_TZ);
    long tmpTime = millisInDefault;
    // Splits the value by repeated remainder and division. For example, 1,800,000 gives 0 ms, 0 s,
    // 30 min and 0 h. The date fields stay cleared, so the moment lies on 1 January 1970 local
    // time.
    calendar.set(Calendar.MILLISECOND, (int)(tmpTime % MILLIS_PER_SECOND));
    tmpTime /= MILLIS_PER_SECOND;
    calendar.set(Calendar.SECOND, (int)(tmpTime % SECONDS_PER_MINUTE));
    tmpTime /= SECONDS_PER_MINUTE;
    calendar.set(Calendar.MINUTE, (int)(tmpTime % SECONDS_PER_MINUTE));
    tmpTime /= SECONDS_PER_MINUTE;
    calendar.set(Calendar.HOUR_OF_DAY, (int)(tmpTime % SECONDS_PER_MINUTE));
    // With UTC+1, 1,800,000 minus 3,600,000 is -1,800,000, which adjustMillisInDay turns into
    // 84,600,000 (23:30 GMT).
    final long offset = (long)( DEFAULT_TZ.getRawOffset() + calendar.get(Calendar.DST_OFFSET));
    return adjustMillisInDay(millisInDefault - offset);
  }
  /**
   * Java's % keeps the sign of the dividend, so negative remainders get one day added. For
   * example, -1,800,000 becomes 84,600,000; results always lie in 0..86,399,999.
   */
  private static long adjustMillisInDay(final long millis) {
    final long adjustedTime = millis % MILLIS_PER_24_HOURS;
    return (adjustedTime < 0) ? (MILLIS_PER_24_HOURS + adjustedTime) : adjustedTime;
  }

  /**
   * Parses a date-only string into a cleared Calendar, setting only the fields its layout carries.
   * It returns null for some hyphenated layouts that match no branch, and throws
   * IllegalArgumentException for null, empty, bad characters or other unknown layouts.
   */
  private static Calendar parseDateToCalendar(final String date) throws IllegalArgumentException {
    Calendar result = null;
    if ((date != null) && (date.length() > 0)){
      final char[] tmp = date.toCharArray();
      int len = tmp.length;
      // All characters are checked before any branching. For example, "2020/01/02" fails at
      // position 4.
      checkDate(tmp);
      // Hyphenated (extended or reduced) layouts go here; the else branch handles basic layouts
      // with only digits and W.
      if (hasHyphens(tmp)) {
        // Leading hyphens mark reduced forms with omitted leading parts. For example, "---15" has
        // 3 and "--03-15" has 2.
        int hc = leadingHyphens(tmp);
        if (hc > 0) {
          if (hc == 3) {
            // Exactly "---DD" is accepted, so the day always sits at index 3 and is two digits
            // long.
            if (tmp.length != 5){
              throw new IllegalArgumentException("illegal date format");
            }
            int v2 = parseInt(tmp, 3, 2);
            result = getEmptyDate();
            result.set(Calendar.DAY_OF_MONTH, v2);
          } else if (hc == 2) {
            if (len == 6){
              int v1 = parseInt(tmp, 2, 2);
              int v2 = parseInt(tmp, 4, 2);
              result = getEmptyDate();
              // Calendar months are zero-based, so "--03-15" sets MONTH to 2 and DAY_OF_MONTH to
              // 15.
              result.set(Calendar.MONTH, v1 - 1);
              result.set(Calendar.DAY_OF_MONTH, v2);
            } else if (len == 7){
              int v1 = parseInt(tmp, 2, 2);
              int v2 = parseInt(tmp, 5, 2);
              result = getEmptyDate();
              result.set(Calendar.MONTH, v1 - 1);
              result.set(Calendar.DAY_OF_MONTH, v2);
            } else if (len == 4){
              int v1 = parseInt(tmp, 2, 2);
              result = getEmptyDate();
              result.set(Calendar.MONTH, v1 - 1);
            }
          } else if (hc == 1) {
            // These layouts put a single year digit at index 1 when present. Week numbers are two
            // digits and days of week are one ISO digit, which getCalendarDayOfWeek converts.
            if (isWeek(tmp)){
              // Eight characters: year digit at 1, week at 4..5, day of week at 7.
              if (len == 8){
                int v1 = parseInt(tmp, 1, 1);
                int v2 = parseInt(tmp, 4, 2);
                int v3 = parseInt(tmp, 7, 1);
                result = getEmptyDate();
                result.set(Calendar.YEAR, v1);
                result.set(Calendar.WEEK_OF_YEAR, v2);
                result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v3));
              } else if (len == 5){
                // Five characters: a W right after the hyphen means week plus day ("-WwwD");
                // otherwise it is year digit plus week, with the week at 3..4.
                if ((tmp[1] == C_WEEK_SEPARATOR) || (tmp[1] == C_WEEK_SEPARATOR_LOW)) {
                  int v1 = parseInt(tmp, 2, 2);
                  int v2 = parseInt(tmp, 4, 1);
                  result = getEmptyDate();
                  result.set(Calendar.WEEK_OF_YEAR, v1);
                  result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v2));
                } else {
                  int v1 = parseInt(tmp, 1, 1);
                  int v2 = parseInt(tmp, 3, 2);
                  result = getEmptyDate();
                  result.set(Calendar.YEAR, v1);
                  result.set(Calendar.WEEK_OF_YEAR, v2);
                }
              } else if (len == 6){
                // Six characters: a hyphen at index 2 means year digit then week at 4..5;
                // otherwise week at 2..3 and day at 5.
                if (tmp[2] == C_DASH) {
                  int v1 = parseInt(tmp, 1, 1);
                  int v2 = parseInt(tmp, 4, 2);
                  result = getEmptyDate();
                  result.set(Calendar.YEAR, v1);
                  result.set(Calendar.WEEK_OF_YEAR, v2);
                } else {
                  int v1 = parseInt(tmp, 2, 2);
                  int v2 = parseInt(tmp, 5, 1);
                  result = getEmptyDate();
                  result.set(Calendar.WEEK_OF_YEAR, v1);
                  result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v2));
                }
              } else if (len == 4){
                // Four characters: "-W-D" sets only the day of week; otherwise "-Www" sets only
                // the week.
                if (tmp[2] == C_DASH) {
                  int v1 = parseInt(tmp, 3, 1);
                  result = getEmptyDate();
                  result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v1));
                } else {
                  int v1 = parseInt(tmp, 2, 2);
                  result = getEmptyDate();
                  result.set(Calendar.WEEK_OF_YEAR, v1);
                }
              }
            } else if ((len == 5) || (len == 6)) {
            } else {
              throw new IllegalArgumentException("illegal date format");
            }
          }
        } else if (len == 10) {
          if ((tmp[5] == C_WEEK_SEPARATOR) || (tmp[5] == C_WEEK_SEPARATOR_LOW)){
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 6, 2);
            int v3 = parseInt(tmp, 9, 1);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.WEEK_OF_YEAR, v2);
            result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v3));
          } else {
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 5, 2);
            int v3 = parseInt(tmp, 8, 2);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.MONTH, v2 - 1);
            result.set(Calendar.DAY_OF_MONTH, v3);
          }
        } else if (len == 8) {
          // Eight-character layouts are tested in this order: "YY-Www-D", "YY-MM-DD", "YYYY-Www"
          // and "YYYY-DDD". A string matching none returns null.
          if ((tmp[3] == C_WEEK_SEPARATOR) || (tmp[3] == C_WEEK_SEPARATOR_LOW)){
            int v1 = parseInt(tmp, 0, 2);
            int v2 = parseInt(tmp, 4, 2);
            int v3 = parseInt(tmp, 7, 1);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.WEEK_OF_YEAR, v2);
            result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v3));
          } else if (tmp[2] == C_DASH) {
            int v1 = parseInt(tmp, 0, 2);
            int v2 = parseInt(tmp, 3, 2);
            int v3 = parseInt(tmp, 6, 2);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.MONTH, v2 - 1);
            result.set(Calendar.DAY_OF_MONTH, v3);
          } else if ((tmp[5] == C_WEEK_SEPARATOR) || (tmp[5] == C_WEEK_SEPARATOR_LOW)) {
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 6, 2);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.WEEK_OF_YEAR, v2);
          } else if (tmp[4] == C_DASH) {
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 5, 3);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.DAY_OF_YEAR, v2);
          }
        } else if (len == 7) {
          // "YYYY-MM"; the hyphen at index 4 is not checked, only skipped.
          int v1 = parseInt(tmp, 0, 4);
          int v2 = parseInt(tmp, 5, 2);
          result = getEmptyDate();
          result.set(Calendar.YEAR, v1);
          result.set(Calendar.MONTH, v2 - 1);
        } else if (len == 6) {
          // "YY-DDD" ordinal date; the two-digit year is stored as it is.
          int v1 = parseInt(tmp, 0, 2);
          int v2 = parseInt(tmp, 3, 3);
          result = getEmptyDate();
          result.set(Calendar.YEAR, v1);
          result.set(Calendar.DAY_OF_YEAR, v2);
        } else {
          throw new IllegalArgumentException("illegal date format");
        }
      } else {
        // Basic layouts without hyphens, chosen by length and the position of W.
        if (len == 8) {
          // For example, "2020W153" gives year 2020, week 15 and ISO day 3; without a W the same
          // length reads "20200102" as year, month and day.
          if ((tmp[4] == C_WEEK_SEPARATOR) || (tmp[4] == C_WEEK_SEPARATOR_LOW)){
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 5, 2);
            int v3 = parseInt(tmp, 7, 1);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.WEEK_OF_YEAR, v2);
            result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v3));
          } else {
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 4, 2);
            int v3 = parseInt(tmp, 6, 2);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.MONTH, v2 - 1);
            result.set(Calendar.DAY_OF_MONTH, v3);
          }
        } else if (len == 7) {
          // Seven characters: "YYYYWww" when W is at index 4, otherwise the ordinal date
          // "YYYYDDD".
          if ((tmp[4] == C_WEEK_SEPARATOR) || (tmp[4] == C_WEEK_SEPARATOR_LOW)){
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 5, 2);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.WEEK_OF_YEAR, v2);
          } else {
            int v1 = parseInt(tmp, 0, 4);
            int v2 = parseInt(tmp, 4, 3);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.DAY_OF_YEAR, v2);
          }
        } else if (len == 6) {
          // Six characters: "YYWwwD" when W is at index 2, otherwise "YYMMDD".
          if ((tmp[2] == C_WEEK_SEPARATOR) || (tmp[2] == C_WEEK_SEPARATOR_LOW)){
            int v1 = parseInt(tmp, 0, 2);
            int v2 = parseInt(tmp, 3, 2);
            int v3 = parseInt(tmp, 5, 1);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.WEEK_OF_YEAR, v2);
            result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(v3));
          } else {
            int v1 = parseInt(tmp, 0, 2);
            int v2 = parseInt(tmp, 2, 2);
            int v3 = parseInt(tmp, 4, 2);
            result = getEmptyDate();
            result.set(Calendar.YEAR, v1);
            result.set(Calendar.MONTH, v2 - 1);
            result.set(Calendar.DAY_OF_MONTH, v3);
          }
        } else if (len == 5) {
          // "YYDDD" ordinal date with a two-digit year.
          int v1 = parseInt(tmp, 0, 2);
          int v2 = parseInt(tmp, 2, 3);
          result = getEmptyDate();
          result.set(Calendar.YEAR, v1);
          result.set(Calendar.DAY_OF_YEAR, v2);
        } else if (len == 4) {
          int v1 = parseInt(tmp, 0, 4);
          result = getEmptyDate();
          result.set(Calendar.YEAR, v1);
        } else if (len == 2) {
          // A two-character string is taken as the year value itself, so "98" sets YEAR to 98.
          // Lengths 1, 3 and above 8 fall through and return null.
          int v1 = parseInt(tmp, 0, 2);
          result = getEmptyDate();
          result.set(Calendar.YEAR, v1);
        }
      }
    } else {
      // Null and empty input both reach this branch and throw.
      throw new IllegalArgumentException("Nothing to parse");
    }
    return result;
  }

  /**
   * Clearing makes isSet report only what a parser sets, which the formatters use to choose their
   * shape. The null zone marks "no offset parsed", so callers must set a zone before reading
   * fields.
   */
  private static Calendar getEmptyDate() {
    final Calendar result = Calendar.getInstance();
    result.clear();
    result.setTimeZone(null);
    return result;
  }
  
  /**
   * Splits the string at the first T (or else t), parses the date part and copies hour, minute and
   * second from the parsed time onto it. A string without a separator is parsed as a date only. A
   * null argument fails with NullPointerException at toCharArray.
   */
  private static Calendar parseDateTimeToCalendar(final String date) throws IllegalArgumentException {
    Calendar result = null;
    checkDate(date.toCharArray());
    int x;
    if ((x = date.indexOf(TIME_SEPARATOR)) == -1) {
      if ((x = date.indexOf(TIME_SEPARATOR_LOW)) == -1){
        result = parseDateToCalendar(date);
      } else {
        String d = date.substring(0, x);
        String t = date.substring(x + 1);
        result = parseDateToCalendar(d);
        final Calendar time = parseTimeToCalendar(t);
        // The time calendar needs a zone before get can compute fields; GMT is used so no offset
        // shifts the copied values.
        if (time.getTimeZone() == null) {
          time.setTimeZone(GMT);
        }
        // Each of hour, minute and second is copied when isSet reports it; milliseconds from a
        // fraction are not copied.
        if (time.isSet(Calendar.HOUR_OF_DAY)) {
          result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        }
        if (time.isSet(Calendar.MINUTE)) {
          result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        }
        if (time.isSet(Calendar.SECOND)) {
          result.set(Calendar.SECOND, time.get(Calendar.SECOND));
        }
        time.setTimeZone(null);
      }
    } else {
      String d = date.substring(0, x);
      String t = date.substring(x + 1);
      result = parseDateToCalendar(d);
      final Calendar time = parseTimeToCalendar(t);
      if (time.getTimeZone() == null) {
        time.setTimeZone(GMT);
      }
      if (time.isSet(Calendar.HOUR_OF_DAY)) {
        result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
      }
      if (time.isSet(Calendar.MINUTE)) {
        result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
      }
      if (time.isSet(Calendar.SECOND)) {
        result.set(Calendar.SECOND, time.get(Calendar.SECOND));
      }
      time.setTimeZone(null);
    }

    return result;
  }

  /**
   * Requires exactly one separator and returns the date fields, the copied time fields and the
   * zone from the time part's offset. The zone is null when no offset was given.
   */
  private static Calendar parseDateTimeTZToCalendar(final String date) throws IllegalArgumentException {
    Calendar result = null;
    int x;
    // For example, "2020-01-02" without a T throws.
    if (((x = date.indexOf(TIME_SEPARATOR)) == -1) && ((x = date.indexOf(TIME_SEPARATOR_LOW)) == -1)) {
      throw new IllegalArgumentException("Invlaid date string: " + date);
    }
    // Rejects a second copy of the separator letter that was found. For example,
    // "2020-01-02T10:00T" throws because the last T is not at x.
    if ((x != date.lastIndexOf(TIME_SEPARATOR)) && (x != date.lastIndexOf(TIME_SEPARATOR_LOW))) {
      throw new IllegalArgumentException("Invlaid date string: " + date);
    }
    final String t = date.substring(x + 1);
    final String d = date.substring(0, x);
    result = parseDateToCalendar(d);
    final Calendar time = parseTimeTZToCalendar(t);
    // Records whether GMT was only a temporary zone, so it can be removed before the zone is
    // copied to the result.
    boolean tzMissing = false;
    if (time.getTimeZone() == null) {
      time.setTimeZone(GMT);
      tzMissing = true;
    }
    if (time.isSet(Calendar.HOUR_OF_DAY)) {
      result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
    }
    if (time.isSet(Calendar.MINUTE)) {
      result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
    }
    if (time.isSet(Calendar.SECOND)) {
      result.set(Calendar.SECOND, time.get(Calendar.SECOND));
    }
    if(tzMissing) {
      time.setTimeZone(null);
    }
    // The result's fields are read in the offset zone. For example, "2020-01-02T10:00+02:00"
    // becomes 08:00 GMT on that day.
    result.setTimeZone(time.getTimeZone());
    return result;
  }

  /**
   * Parses a time without offset into a cleared Calendar, setting only the fields of the matched
   * layout. Every branch either sets a result or throws, for bad layouts as well as for fractions
   * Integer.parseInt cannot read.
   */
  private static Calendar parseTimeToCalendar(String time) throws IllegalArgumentException {
    Calendar result = null;
    char[] tmp = time.toCharArray();
    int len = tmp.length;
    // The check runs on the whole string, fraction included.
    checkDate(tmp);
    int index = 0;
    String subPart = null;
    // Comma and dot both start a fraction. When both occur, the dot split then runs on the part
    // before the comma.
    if ((index = time.indexOf(COMMA)) != -1){
      subPart = time.substring(index + 1);
      time = time.substring(0, index);
      tmp = time.toCharArray();
      len = tmp.length;
    }
    if ((index = time.indexOf(DOT)) != -1) {
      subPart = time.substring(index + 1);
      time = time.substring(0, index);
      tmp = time.toCharArray();
      len = tmp.length;
    }
    if (hasColons(tmp)) {
      // "hh:mm:ss". The fraction digits are read as one integer and stored as milliseconds, so
      // ".250" gives 250.
      if (len == 8) {
        int v1 = parseInt(tmp, 0, 2);
        int v2 = parseInt(tmp, 3, 2);
        int v3 = parseInt(tmp, 6, 2);
        int sub = 0;
        if (subPart != null) {
          sub = Integer.parseInt(subPart);
        }
        result = getEmptyDate();
        result.set(Calendar.HOUR_OF_DAY, v1);
        result.set(Calendar.MINUTE, v2);
        result.set(Calendar.SECOND, v3);
        result.set(Calendar.MILLISECOND, sub);
      } else if (len == 5) {
        int v1 = parseInt(tmp, 0, 2);
        int v2 = parseInt(tmp, 3, 2);
        int sub = 0;
        if (subPart != null) {
          sub = Integer.parseInt(subPart);
          if (sub > 0) {
            float xsub = 0;
            xsub = (float) sub * MINUTE;
            sub = (int) (xsub + 0.5f);
          }
        }
        result = getEmptyDate();
        result.set(Calendar.HOUR_OF_DAY, v1);
        result.set(Calendar.MINUTE, v2);
        result.set(Calendar.SECOND, sub);
      } else if ((len == 6) && (tmp[0] == C_DASH)) {
        int v1 = parseInt(tmp, 1, 2);
        int v2 = parseInt(tmp, 4, 2);
        result = getEmptyDate();
        int sub = 0;
        if (subPart != null) {
          sub = Integer.parseInt(subPart);
        }
        result.set(Calendar.MINUTE, v1);
        result.set(Calendar.SECOND, v2);
        result.set(Calendar.MILLISECOND, sub);
      } else {
        throw new IllegalArgumentException("Invalid Time: " + time);
      }
    } else if (len == 6) {
      int v1 = parseInt(tmp, 0, 2);
      int v2 = parseInt(tmp, 2, 2);
      int v3 = parseInt(tmp, 4, 2);
      result = getEmptyDate();
      int sub = 0;
      if (subPart != null) {
        sub = Integer.parseInt(subPart);
      }
      result.set(Calendar.HOUR_OF_DAY, v1);
      result.set(Calendar.MINUTE, v2);
      result.set(Calendar.SECOND, v3);
      result.set(Calendar.MILLISECOND, sub);
    } else if (len == 4) {
      if (tmp[0] != C_DASH) { // hhmm
        int v1 = parseInt(tmp, 0, 2);
        int v2 = parseInt(tmp, 2, 2);
        int sub = 0;
        if (subPart != null) {
          sub = Integer.parseInt(subPart);
          if (sub > 0) {
            float xsub = 0;
            xsub = (float) sub * MINUTE;
            sub = (int) (xsub + 0.5f);
          }
        }
        result = getEmptyDate();
        result.set(Calendar.HOUR_OF_DAY, v1);
        result.set(Calendar.MINUTE, v2);
        result.set(Calendar.SECOND, sub);
      } else if ((tmp[0] == C_DASH) && (tmp[1] == C_DASH)) { // --ss
        int v1 = parseInt(tmp, 2, 2);
        int sub = 0;
        if (subPart != null) {
          sub = Integer.parseInt(subPart);
        }
        result = getEmptyDate();
        result.set(Calendar.SECOND, v1);
        result.set(Calendar.MILLISECOND, sub);
      } else {
        throw new IllegalArgumentException("Invalid Time: " + time);
      }
    } else if ((len == 5) && (tmp[0] == C_DASH)) {
      int v1 = parseInt(tmp, 1, 2);
      int v2 = parseInt(tmp, 3, 2);
      int sub = 0;
      if (subPart != null) {
        sub = Integer.parseInt(subPart);
      }
      result = getEmptyDate();
      result.set(Calendar.MINUTE, v1);
      result.set(Calendar.SECOND, v2);
      result.set(Calendar.MILLISECOND, sub);
    } else if (len == 2) {
      int v1 = parseInt(tmp, 0, 2);
      int sub = 0;
      if (subPart != null) {
        sub = Integer.parseInt(subPart);
        if (sub > 0) {
          float xsub = 0;
          xsub = (float) sub * MINUTE;
          sub = (int) (xsub + 0.5f);
        }
      }
      result = getEmptyDate();
      result.set(Calendar.HOUR_OF_DAY, v1);
      result.set(Calendar.MINUTE, sub);
    } else {
      throw new IllegalArgumentException("Invalid Time: " + time);
    }

    return result;
  }

  /**
   * Splits an offset off the end of a time and turns it into a TimeZone on the parsed calendar.
   * Without an offset, the zone stays null.
   */
  private static Calendar parseTimeTZToCalendar(final String time) throws IllegalArgumentException {
    Calendar result = null;
    final char[] tmp = time.toCharArray();
    checkDate(tmp);
    // A plus sign always starts the offset. For example, "10:00+02:00" splits into "10:00" and
    // "+02:00".
    int x = time.indexOf(PLUS);
    if (x != -1) {
      String tz = time.substring(x);
      String tt = time.substring(0, x);
      result = parseTimeToCalendar(tt);
      // The ID becomes, for example, "GMT+02:00". TimeZone.getTimeZone returns GMT for IDs it
      // cannot read.
      final TimeZone rtz = TimeZone.getTimeZone("GMT" + tz);
      result.setTimeZone(rtz);
    } else if (((x = time.lastIndexOf(C_DASH)) != -1) && x > 2) {
      String tz = time.substring(x);
      String tt = time.substring(0, x);
      result = parseTimeToCalendar(tt);
      final TimeZone rtz = TimeZone.getTimeZone("GMT" + tz);
      result.setTimeZone(rtz);
    } else {
      result = parseTimeToCalendar(time);
    }
    return result;
  }

  /**
   * Throws IllegalArgumentException naming the first character that is not a simbolSet key and its
   * index. An empty array passes.
   */
  private static void checkDate(final char[] date) throws IllegalArgumentException {
    for (int i = 0; i < date.length; i++) {
      if (simbolSet.get(Character.toString(date[i])) == null) {
        throw new IllegalArgumentException("Invalid simbol \"" + date[i] + "\" at position " + i);
      }
    }
  }

  private static boolean hasHyphens(final char[] date) {
    return hasChar(date, C_DASH);
  }

  private static boolean hasColons(final char[] date) {
    return hasChar(date, ':');
  }

  private static boolean hasChar(final char[] date, final char c){
    for (int i = 0; i < date.length; i++) {
      if (date[i] == c){
        return true;
      }
    }
    return false;
  }
  /**
   * Counts hyphens from the start. For example, "--03" gives 2. Four or more hyphens followed by
   * another character throw, and a string made only of hyphens returns its length.
   */
  private static int leadingHyphens(final char[] date) throws IllegalArgumentException {
    int count = 0;
    for (int i = 0; i < date.length; i++) {
      if (date[i] != C_DASH){
        if (count < 4) {
          return count;
        } else {
          throw new IllegalArgumentException("Invalid date: too many leading hyphens");
        }
      }
      count++;
    }
    return count;
  }

  /**
   * True when W appears anywhere, not only at a week position.
   */
  private static boolean isWeek(final char[] date) {
    boolean result = false;
    for (int i = 0; i < date.length; i++) {
      if (date[i] == C_WEEK_SEPARATOR || date[i] == C_WEEK_SEPARATOR_LOW) {// W
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Reads count characters from offset as a decimal integer, with an optional leading minus. For
   * example, offset 5 and count 2 on "2020-01" give 1. Callers must keep offset + count within the
   * array, or an ArrayIndexOutOfBoundsException follows.
   */
  private static int parseInt(final char[] value, final int offset, final int count)  {
    int firstUnusedIndex = offset + count;
    int currentIndex = offset;

    boolean isNegative = false;
    if ('-' == value[currentIndex]) {
      isNegative = true;
      // A minus that uses up the whole span, with no digits after it, throws
      // NumberFormatException.
      if (++currentIndex == firstUnusedIndex) {
        throw new NumberFormatException("Minus sign is not a valid number in the value '" + String
            .valueOf(value) + '\'');
      }
    }

    int result = 0;
    while (currentIndex < firstUnusedIndex) {
      int currentDigit = Character.digit(value[currentIndex++], 10);
      if (-1 == currentDigit) {
        throw new NumberFormatException("Cannot parse '" + String.valueOf(value, offset, count) + "' in the value '" + String
          .valueOf(value) + '\'');
      }
      // Callers pass at most four digits, so the result stays at or below 9999 and cannot
      // overflow.
      result *= 10;
      result += currentDigit;
    }

    return (isNegative ? -result : result);
  }

  /*
   * Converting methods. Format dates to String.
   */

  private static String dateToString(final Calendar main)  throws IllegalArgumentException {
    // Chooses the date shape from the set fields in a fixed priority: full date, year-month,
    // month-day, month, day, ordinal forms, year-week forms, year, then week-only forms.
    StringBuilder sb = new StringBuilder(10);
    // A zone-less calendar gets GMT only long enough to be cloned, and main's null zone is
    // restored afterwards.
    boolean hlp = main.getTimeZone() == null;
    if(hlp) {
      main.setTimeZone(GMT);
    }
    final Calendar c = (Calendar) main.clone();
    // The isSet flags are taken from the clone before any get call.
    boolean yb = c.isSet(Calendar.YEAR);
    boolean mb = c.isSet(Calendar.MONTH);
    boolean db = c.isSet(Calendar.DAY_OF_MONTH);
    boolean dyb = c.isSet(Calendar.DAY_OF_YEAR);
    boolean wb = c.isSet(Calendar.WEEK_OF_YEAR);
    boolean dwb = c.isSet(Calendar.DAY_OF_WEEK);
    // Unset fields hold Integer.MAX_VALUE as a marker; the branches below use the flags, not these
    // values.
    int y = (yb) ? c.get(Calendar.YEAR) : Integer.MAX_VALUE;
    int m = (mb) ? c.get(Calendar.MONTH) + 1 : Integer.MAX_VALUE;
    int d = (db) ? c.get(Calendar.DAY_OF_MONTH) : Integer.MAX_VALUE;
    int dy = (dyb) ? c.get(Calendar.DAY_OF_YEAR) : Integer.MAX_VALUE;
    int w = (wb) ? c.get(Calendar.WEEK_OF_YEAR) : Integer.MAX_VALUE;
    int dw = (dwb) ? getISO8601DayOfWeek(c.get(Calendar.DAY_OF_WEEK)) : Integer.MAX_VALUE;
    if(hlp) {
      main.setTimeZone(null);
    }
    // Only the full date uses the basic shape. For example, year 2020 and month 3 alone give
    // "2020-03", while year, month and day give "20200315".
    if (yb && mb && db) { // YYYYMMDD
      appendYearZeors(sb, y);
      appendZeors(sb, m);
      appendZeors(sb, d);
      return sb.toString();
    } else if (yb && mb) { // YYYY-MM
      appendYearZeors(sb, y);
      sb.append(DASH);
      appendZeors(sb, m);
      return sb.toString();
    } else if (mb && db) { // --MMDD
      sb.append(DASH);
      sb.append(DASH);
      appendZeors(sb, m);
      appendZeors(sb, d);
      return sb.toString();
    } else if (mb) { // --MM
      sb.append(DASH);
      sb.append(DASH);
      appendZeors(sb, m);
      return sb.toString();
    } else if (db) { // ---DD
      sb.append(DASH);
      sb.append(DASH);
      sb.append(DASH);
      appendZeors(sb, d);
      return sb.toString();
    } else if (yb && dyb) { // YYYY-DDD
      appendYearZeors(sb, y);
      sb.append(DASH);
      append3Zeors(sb, dy);
      return sb.toString();
    } else if (dyb) { // -DDD
      sb.append(DASH);
      append3Zeors(sb, dy);
      return sb.toString();
    } else if (yb && wb && dwb) { // YYYYWwwD
      appendYearZeors(sb, y);
      sb.append(WEEK_SEPARATOR);
      if (w > 53) {
        throw new IllegalArgumentException("Week > 53 is illegal");
      }
      appendZeors(sb, w);
      if (dw < 8) {
        sb.append(dw);
      } else {
        throw new IllegalArgumentException("day of week > 7 is illegal");
      }
      return sb.toString();
    } else if (yb && wb) { // YYYYWww
      appendYearZeors(sb, y);
      sb.append(WEEK_SEPARATOR);
      if (w > 53) {
        throw new IllegalArgumentException("Week > 53 is illegal");
      }
      appendZeors(sb, w);
      return sb.toString();
    } else if (yb) { // YYYY
      appendYearZeors(sb, y);
      return sb.toString();
    } else if (wb && dwb) { // -WwwD
      sb.append(DASH);
      sb.append(WEEK_SEPARATOR);
      if (w > 53) {
        throw new IllegalArgumentException("Week > 53 is illegal");
      }
      appendZeors(sb, w);
      if (dw < 8) {
        sb.append(dw);
      } else {
        throw new IllegalArgumentException("day of week > 7 is illegal");
      }
      return sb.toString();
    } else if (wb) {
      // -Www
      sb.append(DASH);
      sb.append(WEEK_SEPARATOR);
      if (w > 53) {
        throw new IllegalArgumentException("Week > 53 is illegal");
      }
      appendZeors(sb, w);
      return sb.toString();
    } else {
      // A calendar with none of these fields set cannot be rendered.
      throw new IllegalArgumentException("Error");
    }
  }

  /**
   * Pads to four digits: 7 gives "0007", 98 gives "0098".
   */
  private static void appendYearZeors(final StringBuilder sb, int y) {
    if (y < 1000) {
      sb.append(0);
      if (y < 100) {
        sb.append(0);
        if (y < 10) {
          sb.append(0);
        }
      }
    }
    sb.append(y);
  }

  /**
   * Pads to two digits: 5 gives "05".
   */
  private static void appendZeors(final StringBuilder sb, int y) {
    if (y < 10) {
      sb.append(0);
    }
    sb.append(y);
  }

  /**
   * Pads to three digits for day of year: 5 gives "005", 45 gives "045".
   */
  private static void append3Zeors(final StringBuilder sb, int y) {
    if (y < 100) {
      sb.append(0);
      if (y < 10) {
        sb.append(0);
      }
    }
    sb.append(y);
  }

  /**
   * Basic date, "T", then the time shape picked by timeToString, with no offset.
   */
  private static String dateTimeToString(final Calendar c) {
    StringBuilder sb = new StringBuilder(10);
    sb.append(dateToString(c));
    sb.append(TIME_SEPARATOR);
    sb.append(timeToString(c));
    return sb.toString();
  }

  /**
   * Basic date, "T", then the time with its offset from timeTZToString.
   */
  private static String dateTimeTZToString(final Calendar c) {
    StringBuilder sb = new StringBuilder(10);
    sb.append(dateToString(c));
    sb.append(TIME_SEPARATOR);
    sb.append(timeTZToString(c));
    return sb.toString();
  }

  /**
   * Chooses the time shape from the set fields: "hhmmss", "hhmm", "-mmss", "-mm", "--ss" or "hh",
   * in that priority. It throws when none of hour, minute or second is set.
   */
  private static String timeToString(final Calendar main)  throws IllegalArgumentException {
    StringBuilder sbuff = new StringBuilder(10);
    // As in dateToString, GMT is lent to a zone-less calendar only for the clone, and the caller's
    // calendar keeps its null zone.
    boolean hlp = main.getTimeZone() == null;
    if(hlp) {
      main.setTimeZone(GMT);
    }
    Calendar c = (Calendar) main.clone();
    if(hlp) {
      main.setTimeZone(null);
    }
    boolean hb = c.isSet(Calendar.HOUR_OF_DAY);
    boolean mb = c.isSet(Calendar.MINUTE);
    boolean sb = c.isSet(Calendar.SECOND);
    int h = (hb) ? c.get(Calendar.HOUR_OF_DAY) : Integer.MAX_VALUE;
    int m = (mb) ? c.get(Calendar.MINUTE) : Integer.MAX_VALUE;
    int s = (sb) ? c.get(Calendar.SECOND) : Integer.MAX_VALUE;
    if (h != Integer.MAX_VALUE && m != Integer.MAX_VALUE && s != Integer.MAX_VALUE) {
      appendZeors(sbuff, h);
      appendZeors(sbuff, m);
      appendZeors(sbuff, s);
      return sbuff.toString();
    } else if (h != Integer.MAX_VALUE && m != Integer.MAX_VALUE) {
      appendZeors(sbuff, h);
      appendZeors(sbuff, m);
      return sbuff.toString();
    } else if (m != Integer.MAX_VALUE && s != Integer.MAX_VALUE) {
      sbuff.append(DASH);
      appendZeors(sbuff, m);
      appendZeors(sbuff, s);
      return sbuff.toString();
    } else if (m != Integer.MAX_VALUE) {
      sbuff.append(DASH);
      appendZeors(sbuff, m);
      return sbuff.toString();
    } else if (s != Integer.MAX_VALUE) {
      sbuff.append(DASH);
      sbuff.append(DASH);
      appendZeors(sbuff, s);
      return sbuff.toString();
    } else if (h != Integer.MAX_VALUE) {
      appendZeors(sbuff, h);
      return sbuff.toString();
    } else {
      throw new IllegalArgumentException("Error!");
    }
  }

  /**
   * Appends an extended "+hh:mm" or "-hh:mm" offset to the shape from timeToString.
   */
  private static String timeTZToString(final Calendar main)  throws IllegalArgumentException {
    StringBuilder sb = new StringBuilder(10);
    boolean hlp = main.getTimeZone() == null;
    if(hlp) {
      main.setTimeZone(GMT);
    }
    final Calendar c = (Calendar) main.clone();
    if(hlp) {
      main.setTimeZone(null);
    }
    sb.append(timeToString(c));
    // The clone holds GMT when main had no zone, so such calendars get "+00:00".
    final TimeZone tz = c.getTimeZone();
    if (tz != null) {
      // The offset includes DST at the calendar's moment. For example, -19,800 seconds becomes
      // "-", 330 minutes, 5 hours and 30 minutes, giving "-05:30".
      int offset = (tz.getRawOffset() + c.get(Calendar.DST_OFFSET)) / 1000;
      if (offset < 0) {
        sb.append(DASH);
        offset *= -1;
      } else {
        sb.append(PLUS);
      }
      final int minutes = offset / 60;
      final int hours = minutes / 60;
      final int left = minutes % 60;
      appendZeors(sb, hours);
      sb.append(COLON);
      appendZeors(sb, left);
    }
    return sb.toString();
  }
  
  //Weeks
  
  private static int getISO8601DayOfWeek(final int calendarDayOfWeek) {
    // Calendar numbers days from SUNDAY as 1, while ISO numbers them from Monday as 1. So Calendar
    // 2 (MONDAY) gives 1, and Calendar 1 (SUNDAY) gives 0, which is mapped to 7.
    final int isoDayOfWeek = calendarDayOfWeek - 1;
    return (0 == isoDayOfWeek) ? 7 : isoDayOfWeek;
  }
  
  private static int getCalendarDayOfWeek(final int iso8601DayOfWeek) {
    // Inverse mapping: ISO 1 gives 2 (MONDAY), and ISO 7 gives 8, which wraps to 1 (SUNDAY).
    final int calendarDayOfWeek = (iso8601DayOfWeek + 1);
    return (8 == calendarDayOfWeek) ? 1 : calendarDayOfWeek;
  }

}
