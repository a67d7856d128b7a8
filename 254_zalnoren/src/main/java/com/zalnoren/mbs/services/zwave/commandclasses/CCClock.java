package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Implementation of the Z-Wave Clock Command Class commands.
 */
@ProviderType
public interface CCClock extends ZWaveCommandClass {

/**
 * Command Class ID.
 */
public static final int COMMAND_CLASS_CLOCK = 0x81;

/**
 * Command Class version.
 */
public static final int CLOCK_VERSION = 0x01;

/**
 * Command ID.
 */
public static final int CLOCK_GET = 0x05;

/**
 * Command ID.
 */
public static final int CLOCK_REPORT = 0x06;

/**
 * Command ID.
 */
public static final int CLOCK_SET = 0x04;

/**
 * The hour sits in the low five bits and the weekday in the top three bits of one byte; for
 * example 0x6E holds weekday 3 (0x6E >> 5) and hour 14 (0x6E & 0x1F).
 */
public static final int CLOCK_REPORT_LEVEL_HOUR_MASK = 0x1F;
public static final int CLOCK_REPORT_LEVEL_WEEKDAY_MASK = 0xE0;
public static final int CLOCK_REPORT_LEVEL_WEEKDAY_SHIFT = 5;

/**
 * Same packing as the report byte, so a set with weekday 5 and hour 9 writes (5 << 5) | 9 = 0xA9.
 */
public static final int CLOCK_SET_LEVEL_HOUR_MASK = 0x1F;
public static final int CLOCK_SET_LEVEL_WEEKDAY_MASK = 0xE0;
public static final int CLOCK_SET_LEVEL_WEEKDAY_SHIFT = 5;

/*
 Not used
 */
public static final int WEEKDAY_UNUSED = 0x00;
/*
 Monday
 */
public static final int MONDAY = 0x01;
/*
 Tuesday
 */
public static final int TUESDAY = 0x02;
/*
 Wednesday
 */
public static final int WEDNESDAY = 0x03;
/*
 Thursday
 */
public static final int THURSDAY = 0x04;
/*
 Friday
 */
public static final int FRIDAY = 0x05;

public static final int SATURDAY = 0x06;

public static final int SUNDAY = 0x07;

/**
 * Hours and minutes are plain 24-hour clock values; 23 and 59 are the largest accepted.
 */
public static final int HOUR_MIN = 0;
public static final int HOUR_MAX = 23;

public static final int MINUTE_MIN = 0;
public static final int MINUTE_MAX = 59;

/**
 *
 * Set the weekday, hour and minute in the non-volatile memory.
 *
 * @param day
 * @param hour
 * @param minute
 * @throws IOException
 */
public void set(int day, int hour, int minute) throws IOException;

/**
 *
 * Get the time.
 *
 * @return an object, containing the parsed result of the method call.
 * @throws IOException
 */
public ClockReport get() throws IOException;

}
