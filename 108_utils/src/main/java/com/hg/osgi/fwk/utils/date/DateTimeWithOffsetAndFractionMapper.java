package com.hg.osgi.fwk.utils.date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Converters for toString and fromString for DateTime, to avoid repeat the patterns for the formater
 *
 */
public class DateTimeWithOffsetAndFractionMapper {

    /**
     * withOffsetParsed keeps the offset read from the text as the zone of the parsed DateTime
     * instead of converting to the default zone.
     */
    private static final DateTimeFormatter FMT = ISODateTimeFormat.dateTime().withOffsetParsed();

    public static String asString(DateTime dateTime) {
        return DateTimeMapperUtils.asString(FMT, dateTime);

    }

    /**
     * Null gives null; text must carry a fraction of seconds to match this formatter.
     */
    public static DateTime asDateTime(String stringDateTime) {
        return DateTimeMapperUtils.asDateTime(FMT, stringDateTime);
    }

}
