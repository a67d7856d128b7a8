/*
 * Converts between a 14-byte time-slot frame and an object holding date, time, validity flags,
 * format, period and type codes, and a decoded measured value. parseBytes reads bytes 0-5 as date
 * and time through parseDateTime, bytes 6-7 as control codes, and bytes 8 onward as a datapoint
 * value built from the format's datapoint type. toBytes does the reverse after checking each
 * field, first against the width of its bit field and then against its calendar range. getCalendar
 * turns the valid fields into a Calendar and leaves invalid fields at their cleared defaults.
 */
package com.welvera.domovea.devices.knx.dco.provider.helper;

import com.welvera.domovea.utils.ByteUtils;
import com.zalnoren.mbs.services.knx.dpt.Creator;
import com.zalnoren.mbs.services.knx.dpt.DPT;
import com.zalnoren.mbs.services.knx.dpt.DPTException;
import com.zalnoren.mbs.services.knx.dpt.DPTTariffActiveEnergy;
import com.zalnoren.mbs.services.knx.dpt.DatapointType;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Cette classe modélise un créneau temporel encodé sur 14 bytes.
 */
public class TimeSlotGeneric {
    /**
     * Added to the stored year byte to get a calendar year, so byte values 0-255 map to years
     * 1900-2155.
     */
    private static final int YEAR_BASE_DATAPOINT_TIMESLOT_GENERIC = 1900;

    /**
     * Each valid flag is stored inverted on the wire: a raised bit in the frame means the matching
     * field is not valid.
     */
    private boolean isYearValid;
    private int year;

    private boolean isMonthValid;
    private int month;

    /**
     * True when dayWeek holds a day of the month and false when it holds a week of the year; it is
     * stored as bit 7 of byte 2, where a raised bit means week.
     */
    private boolean isDay;
    private boolean isDayWeekValid;
    private int dayWeek;

    private boolean isHourValid;
    private int hour;

    private boolean isMinuteValid;
    private int minute;

    private boolean isSecondValid;
    private int second;

    /**
     * Bit 7 of byte 6; it is carried through parse and encode unchanged and is not read anywhere
     * else here.
     */
    private boolean isSmartCacheEnabled;
    private DataFormatEnum dataFormat;
    private DataPeriodEnum dataPeriod;
    private DataTypeEnum dataType;
    // Raw period and type codes as read from the frame, used when the enum value is unknown.
    private int rawDataPeriod;
    private int rawDataType;
    /**
     * Raw value bytes from byte 8 onward; toBytes writes only these bytes, so changing index or
     * tariff alone does not change the encoded frame.
     */
    private byte[] pdu;
    /**
     * Value decoded from pdu at parse time; for the tariff energy type it is the energy part, and
     * tariff holds the rest.
     */
    private Number index;
    /**
     * Stays null unless the format's datapoint has the tariff active energy major number.
     */
    private Integer tariff;

    private TimeSlotGeneric() {
    }

    /**
     * Parse d'un tableau de bytes le long d'exactement 14 bytes
     */
    public static TimeSlotGeneric parseBytes(byte[] data) {
        // The length must be exactly 14, so a shorter frame is rejected here rather than failing
        // later on an out-of-range index.
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        if (data.length != 14) {
            throw new IllegalArgumentException("data must be of length = 14 (length = " + data.length + ")");
        }
        // Date and time are parsed and range-checked first, so a bad date throws before any
        // datapoint is created.
        TimeSlotGeneric timeSlotGeneric = new TimeSlotGeneric();
        parseDateTime(data, timeSlotGeneric);

        // Byte 6 has the smart cache flag in bit 7 and the format code in its low bits; byte 7 has
        // the period code in its top three bits and the type code in its low bits.
        boolean isSmartCacheEnabled = ByteUtils.isBitRaised(data[6], 7);
        int intDataFormat = ByteUtils.getBits(data[6], 0, 6);
        int intDataPeriod = ByteUtils.getBits(data[7], 5, 7);
        int intDataType = ByteUtils.getBits(data[7], 0, 4);

        // Each valueOf can return null for an unknown code; only the format must be known, because
        // it selects the datapoint type that decodes the value bytes.
        DataFormatEnum dataFormat = DataFormatEnum.valueOf(intDataFormat);
        DataTypeEnum dataType = DataTypeEnum.valueOf(intDataType);
        DataPeriodEnum dataPeriod = DataPeriodEnum.valueOf(intDataPeriod);

        // The message prints the whole byte 6 in hex, smart cache bit included, not only the
        // extracted format code.
        if (dataFormat == null) {
            throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unknown Dataformat : 0x%02X", data[6]));
        }

        byte[] pdu;
        Number index;
        Integer tariff = null;
        try {
            DatapointType datapointType = DatapointType.getDatapointType(dataFormat.getDatapointTypeName());
            DPT dpt = Creator.createDPT(datapointType.getMajorNumber(), datapointType.getMinorNumber());

            // The value length is the datapoint size rounded up to whole bytes; for example, a
            // 32-bit type gives end = 8 + 4 = 12.
            int start = 8;
            int end = 8 + (int) Math.ceil(datapointType.getSizeInBits() / 8f);
            dpt.setPDU(ByteUtils.subBytes(data, start, end));
            pdu = dpt.getPDU();

            Object value = dpt.getValueObject();
            // The tariff energy datapoint yields a composite value, so it is decoded through its
            // own getters; any other type must give a Number.
            if (dpt.getMajor() == DatapointType.DPT_TARIFF_ACTIVE_ENERGY.getMajorNumber()) {
                // Décodage spécial
                DPTTariffActiveEnergy dpt235 = (DPTTariffActiveEnergy) dpt;
                index = dpt235.getActiveElectricalEnergy();
                tariff = dpt235.getTariff();

            } else if (value instanceof Number) {
                // Décodage standard
                index = (Number) value;

            } else {
                // Thrown inside the try, but as an IllegalArgumentException it is not caught by
                // the DPTException handler below.
                throw new IllegalArgumentException("Impossible to parse internal data in " + TimeSlotGeneric.class.getSimpleName());
            }
        } catch (DPTException e) {
            // A DPTException is wrapped as an IllegalStateException because the datapoint type
            // comes from the known format enum rather than from the caller.
            throw new IllegalStateException("Internal error. Impossible to create inner DPT for TimeSlotGeneric", e);
        }

        timeSlotGeneric.setSmartCacheEnabled(isSmartCacheEnabled);
        timeSlotGeneric.setDataFormat(dataFormat);
        timeSlotGeneric.setDataPeriod(dataPeriod);
        timeSlotGeneric.setDataType(dataType);
        // Raw codes are kept next to the enums so toBytes can write back a period or type code
        // that had no enum value.
        timeSlotGeneric.rawDataPeriod = intDataPeriod;
        timeSlotGeneric.rawDataType = intDataType;
        timeSlotGeneric.setPdu(pdu);
        timeSlotGeneric.setIndex(index);
        timeSlotGeneric.setTariff(tariff);
        return timeSlotGeneric;
    }

    /**
     * Parse de la data et du time
     */
    private static void parseDateTime(byte[] data, TimeSlotGeneric timeSlotGeneric) {
        // Validity flags come from the top three bits of bytes 1 and 3, inverted: a cleared bit
        // means the field is valid.
        boolean isYearValid = !ByteUtils.isBitRaised(data[1], 7);
        boolean isMonthValid = !ByteUtils.isBitRaised(data[1], 6);
        boolean isDayWeekValid = !ByteUtils.isBitRaised(data[1], 5);
        boolean isHourValid = !ByteUtils.isBitRaised(data[3], 7);
        boolean isMinuteValid = !ByteUtils.isBitRaised(data[3], 6);
        boolean isSecondValid = !ByteUtils.isBitRaised(data[3], 5);
        // A cleared bit 7 of byte 2 selects day-of-month; a raised bit makes dayWeek a week
        // number.
        boolean isDay = !ByteUtils.isBitRaised(data[2], 7);

        // The year takes the whole byte, masked to 0-255 so a negative byte becomes its unsigned
        // value.
        int year = data[0] & 0xFF;
        int month = ByteUtils.getBits(data[1], 0, 3);
        int dayWeek = ByteUtils.getBits(data[2], 0, 5);
        int hour = ByteUtils.getBits(data[3], 0, 4);
        int minute = ByteUtils.getBits(data[4], 0, 6);
        int second = ByteUtils.getBits(data[5], 0, 6);

        // Ranges are checked only for fields flagged valid, so an invalid field can hold any value
        // its bits allow; for example, month 0 is accepted when the month flag is raised.
        if (isDay) {
            if (isMonthValid && (month < 1 || month > 12)) {
                throw new IllegalArgumentException("Month not valid, should be in range [1-12]. value=" + month);
            }
            if (isDayWeekValid && (dayWeek < 1 || dayWeek > 31)) {
                throw new IllegalArgumentException("Day not valid, should be in range [1-31]. value=" + dayWeek);
            }
        } else {
            if (isDayWeekValid && (dayWeek < 1 || dayWeek > 53)) {
                throw new IllegalArgumentException("Week not valid, should be in range [1-53]. value=" + dayWeek);
            }
        }
        // No lower bound is needed for hour, minute or second, because the extracted bit values
        // are never negative and 0 is a legal value.
        if (isHourValid && hour > 23) {
            throw new IllegalArgumentException("Hour not valid, should be in range [0-23]. value=" + hour);
        }
        if (isMinuteValid && minute > 59) {
            throw new IllegalArgumentException("Minute not valid, should be in range [0-59]. value=" + minute);
        }
        if (isSecondValid && second > 59) {
            throw new IllegalArgumentException("Second not valid, should be in range [0-59]. value=" + second);
        }


        // Fields are assigned only after every check passes, so a failed parse never returns a
        // half-filled object.
        timeSlotGeneric.setYearValid(isYearValid);
        timeSlotGeneric.setMonthValid(isMonthValid);
        timeSlotGeneric.setDayWeekValid(isDayWeekValid);
        timeSlotGeneric.setHourValid(isHourValid);
        timeSlotGeneric.setMinuteValid(isMinuteValid);
        timeSlotGeneric.setSecondValid(isSecondValid);

        timeSlotGeneric.setYear(year);
        timeSlotGeneric.setMonth(month);
        timeSlotGeneric.setDayWeek(dayWeek);
        timeSlotGeneric.setDay(isDay);

        timeSlotGeneric.setHour(hour);
        timeSlotGeneric.setMinute(minute);
        timeSlotGeneric.setSecond(second);
    }

    /**
     * Cette méthode permet de convertir une {@link TimeSlotGeneric} en byte[] le long d'exactement 14 bytes
     */
    public static byte[] toBytes(TimeSlotGeneric timeSlotGeneric) {
        if (timeSlotGeneric == null) {
            throw new IllegalArgumentException("the timeSlotGeneric parameter must not be null.");
        }
        // Throws IllegalArgumentException before any byte is written if a field does not fit its
        // bit field or breaks its calendar range.
        checkTimeSlotGenericValidity(timeSlotGeneric);
        byte[] result = new byte[14];
        // The year was checked to be within 0-255, so the narrowing cast keeps it exact; for
        // example, 124 becomes byte 124 and reads back as year 2024.
        result[0] = (byte) timeSlotGeneric.getYear();
        // Each valid flag is written inverted into bits 7-5, the reverse of parseDateTime, with
        // the month in the low nibble.
        result[1] = (byte) (
                (ByteUtils.toByte(!timeSlotGeneric.isYearValid()) << 7)
                        | (ByteUtils.toByte(!timeSlotGeneric.isMonthValid()) << 6)
                        | (ByteUtils.toByte(!timeSlotGeneric.isDayWeekValid()) << 5)
                        | ((timeSlotGeneric.getMonth() & 0x0F)));
        // Bit 7 carries isWeek, which is the opposite of isDay and matches the
        // cleared-bit-means-day rule used when parsing.
        result[2] = (byte) (
                (ByteUtils.toByte(timeSlotGeneric.isWeek()) << 7)
                        | (timeSlotGeneric.getDayWeek() & 0x3F));
        // Same layout as byte 1: inverted hour, minute and second flags in bits 7-5 and the hour
        // in the low five bits.
        result[3] = (byte) (
                (ByteUtils.toByte(!timeSlotGeneric.isHourValid()) << 7)
                        | (ByteUtils.toByte(!timeSlotGeneric.isMinuteValid()) << 6)
                        | (ByteUtils.toByte(!timeSlotGeneric.isSecondValid()) << 5)
                        | ((timeSlotGeneric.getHour() & 0x1F)));
        result[4] = (byte) (timeSlotGeneric.getMinute() & 0x3F);
        result[5] = (byte) (timeSlotGeneric.getSecond() & 0x3F);
        // dataFormat must be set, since its code is written here and it selects the datapoint used
        // for the value bytes below.
        result[6] = (byte) (
                (ByteUtils.toByte(timeSlotGeneric.isSmartCacheEnabled) << 7)
                        | (timeSlotGeneric.getDataFormat().getValue() & 0x7F));
        // Falls back to the raw code when the enum is null, so a frame parsed with an unknown
        // period or type encodes back to the same bits.
        int period = timeSlotGeneric.getDataPeriod() != null ? timeSlotGeneric.getDataPeriod().getValue() : timeSlotGeneric.rawDataPeriod;
        int type = timeSlotGeneric.getDataType() != null ? timeSlotGeneric.getDataType().getValue() : timeSlotGeneric.rawDataType;
        result[7] = (byte) (((period & 0x07) << 5)
                | (type & 0x1F));

        // The stored pdu passes through a freshly created datapoint of the format's type, and
        // whatever getPDU returns is copied in.
        try {
            DataFormatEnum dataFormat = timeSlotGeneric.getDataFormat();
            DatapointType datapointType = DatapointType.getDatapointType(dataFormat.getDatapointTypeName());
            DPT dpt = Creator.createDPT(datapointType.getMajorNumber(), datapointType.getMinorNumber());
            dpt.setPDU(timeSlotGeneric.getPdu());
            byte[] pdu = dpt.getPDU();
            // The copy starts at byte 8; any bytes past the value length stay zero, and a pdu
            // longer than 6 bytes would overrun the 14-byte array.
            System.arraycopy(pdu, 0, result, 8, pdu.length);
        } catch (DPTException e) {
            throw new IllegalStateException("Internal error. Impossible to create inner DPT for " + TimeSlotGeneric.class.getSimpleName(), e);
        }

        return result;
    }

    /**
     * Fonction de vérification de validité du TimeSlotGeneric
     */
    private static void checkTimeSlotGenericValidity(TimeSlotGeneric timeSlotGeneric) {
        checkTimeSlotGenericRange(timeSlotGeneric);
        checkTimeSlotSpecificValidity(timeSlotGeneric);
    }

    /**
     * Fonction de vérification des bornes des données
     */
    private static void checkTimeSlotGenericRange(TimeSlotGeneric timeSlotGeneric) {
        // Bounds match the bit-field masks used in toBytes, so a value that would be silently
        // truncated by masking is rejected instead; for example, month 16 fails here rather than
        // encoding as 0.
        checkInRangeBinary("Year", 0x00, 0xFF, timeSlotGeneric.getYear());
        checkInRangeBinary("Month", 0x00, 0x0F, timeSlotGeneric.getMonth());
        checkInRangeBinary("DayWeek", 0x00, 0x3F, timeSlotGeneric.getDayWeek());
        checkInRangeBinary("Hour", 0x00, 0x1F, timeSlotGeneric.getHour());
        checkInRangeBinary("Minute", 0x00, 0x3F, timeSlotGeneric.getMinute());
        checkInRangeBinary("Second", 0x00, 0x3F, timeSlotGeneric.getSecond());
    }

    /**
     * Fonction de vérification de la validité de chaque données
     */
    private static void checkTimeSlotSpecificValidity(TimeSlotGeneric timeSlotGeneric) {
        // The same calendar rules as parseDateTime, so any object toBytes accepts would also pass
        // parseBytes.
        if (timeSlotGeneric.isDay()) {
            if (timeSlotGeneric.isMonthValid()) {
                checkInRangeInt("Month", 1, 12, timeSlotGeneric.getMonth());
            }
            if (timeSlotGeneric.isDayWeekValid()) {
                checkInRangeInt("Day", 1, 31, timeSlotGeneric.getDayWeek());
            }
        } else {
            if (timeSlotGeneric.isDayWeekValid()) {
                checkInRangeInt("Week", 1, 53, timeSlotGeneric.getDayWeek());
            }
        }
        if (timeSlotGeneric.isHourValid()) {
            checkInRangeInt("Hour", 0, 23, timeSlotGeneric.getHour());
        }
        if (timeSlotGeneric.isMinuteValid()) {
            checkInRangeInt("Minute", 0, 59, timeSlotGeneric.getMinute());
        }
        if (timeSlotGeneric.isSecondValid()) {
            checkInRangeInt("Second", 0, 59, timeSlotGeneric.getSecond());
        }
    }

    // region checkInRange fonctions
    private static void checkInRangeBinary(String parameter, int min, int max, int value) {
        // Builds its message with String.format's default locale, whereas parseBytes formats its
        // own message with Locale.ENGLISH.
        if (value < min || value > max) {
            throw new IllegalArgumentException(String.format("%s range : [0x%02X-0x%02X]. value=%d", parameter, min, max, value));
        }
    }

    /**
     * Used for calendar ranges and prints decimal bounds, while checkInRangeBinary prints
     * hexadecimal bounds.
     */
    private static void checkInRangeInt(String parameter, int min, int max, int value) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(String.format("%s not valid, should be in range [%d-%d]. value=%d", parameter, min, max, value));
        }
    }
    // endregion

    public byte[] getPdu() {
        // Returns a copy, so callers cannot change the stored bytes through the returned array.
        return pdu == null ? null : pdu.clone();
    }

    public void setPdu(byte[] pdu) {
        // Stores a copy, so later changes to the caller's array do not reach this object.
        this.pdu = pdu == null ? null : pdu.clone();
    }

    public Number getIndex() {
        return index;
    }

    public void setIndex(Number index) {
        this.index = index;
    }

    public Integer getTariff() {
        return tariff;
    }

    public void setTariff(Integer tariff) {
        this.tariff = tariff;
    }

    public boolean isSmartCacheEnabled() {
        return isSmartCacheEnabled;
    }

    public void setSmartCacheEnabled(boolean smartCacheEnabled) {
        this.isSmartCacheEnabled = smartCacheEnabled;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public DataFormatEnum getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormatEnum dataFormat) {
        this.dataFormat = dataFormat;
    }

    public DataPeriodEnum getDataPeriod() {
        return dataPeriod;
    }

    public void setDataPeriod(DataPeriodEnum dataPeriod) {
        this.dataPeriod = dataPeriod;
    }

    /**
     * Cette méthode retourne un {@link Calendar} contenant les temps et dates de ce créneau.
     * <p>Le calendar utilisé sera une instance de {@link GregorianCalendar} avec le {@link Locale} par défaut.</p>
     */
    public Calendar getCalendar() {
        return getCalendar0(new GregorianCalendar());
    }

    /**
     * Cette méthode retourne un {@link Calendar} contenant les temps et dates de ce créneau.
     * <p>Le calendar utilisé sera une instance de {@link GregorianCalendar} avec le {@link Locale} spécifié.</p>
     * @param locale la locale à utiliser
     */
    public Calendar getCalendar(Locale locale) {
        return getCalendar0(new GregorianCalendar(locale));
    }

    private Calendar getCalendar0(Calendar calendar) {
        // Clearing first means every field skipped below keeps the cleared default, for example
        // January 1 at midnight when only the year is valid.
        calendar.clear();
        if (isYearValid()) {
            calendar.set(Calendar.YEAR, getCalendarYear());
        } else {
            // Année non valide : on se place sur l'année de base du datapoint
            calendar.set(Calendar.YEAR, YEAR_BASE_DATAPOINT_TIMESLOT_GENERIC);
        }
        // In week mode only WEEK_OF_YEAR is set, so the resulting date depends on the calendar's
        // locale rules for the first day of the week.
        if (isDay()) {
            if (isMonthValid()) {
                calendar.set(Calendar.MONTH, getCalendarMonth());
            }
            if (isDayWeekValid()) {
                calendar.set(Calendar.DAY_OF_MONTH, getDayWeek());
            }
        } else {
            if (isDayWeekValid()) {
                calendar.set(Calendar.WEEK_OF_YEAR, getDayWeek());
            }
        }
        if (isHourValid()) {
            // Uses the fields directly; the values match the getters, since the getters just
            // return the fields.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        }
        if (isMinuteValid()) {
            calendar.set(Calendar.MINUTE, minute);
        }
        if (isSecondValid()) {
            calendar.set(Calendar.SECOND, second);
        }
        return calendar;
    }

    public int getYear() {
        return year;
    }

    /**
     * For example, a stored year of 124 gives 1900 + 124 = 2024.
     */
    public int getCalendarYear() {
        return year + YEAR_BASE_DATAPOINT_TIMESLOT_GENERIC;
    }

    public int getMonth() {
        return month;
    }

    /**
     * Cette méthode permet d'obtenir le mois suivant les normes de la classe {@link GregorianCalendar}.
     * <p><b>Ainsi, sa valeur sera la valeur normale du mois moins 1.</b></p>
     */
    public int getCalendarMonth() {
        // Calendar months count from 0, so month 1 gives 0; a stored month of 0 gives -1.
        return month - 1;
    }

    /**
     * Cette méthode permet de récupérer le numéro du jour dans le mois (format {@link Calendar#DAY_OF_MONTH})
     * ou le numéro de la semaine dans l'année (format {@link Calendar#WEEK_OF_YEAR}), suivant le format de cette {@link TimeSlotGeneric}.
     */
    public int getDayWeek() {
        return dayWeek;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public boolean isYearValid() {
        return isYearValid;
    }

    public void setYearValid(boolean yearValid) {
        isYearValid = yearValid;
    }

    public boolean isMonthValid() {
        return isMonthValid;
    }

    public void setMonthValid(boolean monthValid) {
        isMonthValid = monthValid;
    }

    public boolean isDayWeekValid() {
        return isDayWeekValid;
    }

    public void setDayWeekValid(boolean dayWeekValid) {
        isDayWeekValid = dayWeekValid;
    }

    public boolean isHourValid() {
        return isHourValid;
    }

    public void setHourValid(boolean hourValid) {
        isHourValid = hourValid;
    }

    public boolean isMinuteValid() {
        return isMinuteValid;
    }

    public void setMinuteValid(boolean minuteValid) {
        isMinuteValid = minuteValid;
    }

    public boolean isSecondValid() {
        return isSecondValid;
    }

    public void setSecondValid(boolean secondValid) {
        isSecondValid = secondValid;
    }

    public void setDayWeek(int dayWeek) {
        this.dayWeek = dayWeek;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public boolean isDay() {
        return isDay;
    }

    public void setDay(boolean day) {
        isDay = day;
    }

    /**
     * isDay is the only stored flag; isWeek and setWeek invert it and keep no state of their own.
     */
    public boolean isWeek() {
        return !isDay();
    }

    public void setWeek(boolean week) {
        setDay(!week);
    }
}
