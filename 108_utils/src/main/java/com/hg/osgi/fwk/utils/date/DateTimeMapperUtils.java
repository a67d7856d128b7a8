/*
 * Null-tolerant Joda-Time print and parse helpers; both mapper classes delegate here with their
 * own fixed ISO formatter, so null handling lives in one place.
 */
package com.hg.osgi.fwk.utils.date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * Converters for toString and fromString for joda time DateTime
 * 
 *
 */
public class DateTimeMapperUtils {
    
    
    private DateTimeMapperUtils() {
    }
    
    
    public static String asString(DateTimeFormatter formatter, DateTime dateTime) {
        if (dateTime == null) {
            return null;
        }
        return formatter.print(dateTime);
        
    }
    
    public static DateTime asDateTime(DateTimeFormatter formatter, String stringDateTime) {
        if (stringDateTime == null) {
            return null;
        }
        // Text that does not match the formatter's pattern makes Joda throw
        // IllegalArgumentException rather than return null.
        return formatter.parseDateTime(stringDateTime);
    }

}
