package com.zalnoren.mbs.services.knx.dpt;

/**
 * Describes an 8 byte data point value: Date and time of day
 */
public class DPTDateTime extends AbstractDPT {

    /**
     * Constants accepted by setSUTI; they map to bit 0 of byte 6 (0 leaves the bit clear, 1 sets
     * it).
     */
    public static final int STANDART_TIME = 0;
    public static final int SUMMER_TIME = 1;

    public static final int DPT_DATE_TIME_MINOR = 1;

    /**
     * Creates a new DPTDateTime from the specified params and with minor type
     * equal to DPT_DATE_TIME_MINOR.
     * 
     * @throws IllegalArgumentException
     * 
     * @see #DPTDateTime(int, int, int, int, int, int, int, boolean, boolean,
     *      int, boolean, boolean, boolean, boolean, boolean, boolean, int)
     */
    public DPTDateTime(int year, int month, int dayOfMonth, int dayOfWeek, int hourOfDay,
                       int minutes, int seconds, boolean fault, boolean workingDay, int sUTIn,
                       boolean clockQuality, boolean workDayValid, boolean yearValid,
                       boolean dataValid, boolean weekDayValid, boolean timeValid) {
        // The trailing 1 is the minor type and equals DPT_DATE_TIME_MINOR; keep the two in step if
        // either changes.
        this(year, month, dayOfMonth, dayOfWeek, hourOfDay, minutes, seconds, fault, workingDay, sUTIn,
                clockQuality, workDayValid, yearValid, dataValid, weekDayValid, timeValid, 1);
    }

    /**
     * Creates a new DPTDateTime from the specified params.
     * 
     * @param year
     * @param month
     * @param dayOfMonth
     * @param dayOfWeek
     * @param hourOfDay
     * @param minutes
     * @param seconds
     * @param fault
     * @param workingDay
     * @param sUTIn
     *            must be either {@link #STANDART_TIME} or {@link #SUMMER_TIME}
     * @param clockQuality
     *            (0 : time from unsynchronized source, 1: time from
     *            synchronized source)
     * @param workDayValid
     *            (true if field workDay is valid, false otherwise)
     * @param yearValid
     *            (true if field year is valid, false otherwise)
     * @param dataValid
     *            (true if field date is valid, false otherwise)
     * @param weekDayValid
     *            (true if field week day is valid, false otherwise)
     * @param timeValid
     *            (true if field time is valid, false otherwise)
     * @param minorType
     *            the minor type of the DPT
     * @throws IllegalArgumentException
     *             if any of the params is smaller than the minimum or bigger
     *             than the maximum (for the corresponding parameter)
     */
    public DPTDateTime(int year, int month, int dayOfMonth, int dayOfWeek, int hourOfDay,
                       int minutes, int seconds, boolean fault, boolean workingDay, int sUTIn,
                       boolean clockQuality, boolean workDayValid, boolean yearValid,
                       boolean dataValid, boolean weekDayValid, boolean timeValid, int minorType) {
        // Main type 19; the PDU array is allocated here and not by the super constructor, so every
        // setter below depends on the next line running first.
        super(19, minorType);
        // Eight bytes: 0 year, 1 month, 2 day of month, 3 day of week (top 3 bits) and hour (low 5
        // bits), 4 minutes, 5 seconds, 6 and 7 flags.
        pduData = new byte[8];

        setYear(year);
        setMonth(month);
        setDayOfMonth(dayOfMonth);
        setDayOfWeek(dayOfWeek);
        // Day of week must be set before hour: setHourOfDay keeps the top three bits of byte 3,
        // while setDayOfWeek keeps only the low five.
        setHourOfDay(hourOfDay);
        // Minutes and seconds are set after the hour, so an hour of 24 with non-zero minutes or
        // seconds ends up holding those values and not the zeros setHourOfDay wrote.
        setMinutes(minutes);
        setSeconds(seconds);
        setFault(fault);
        setWorkingDay(workingDay);
        // Throws IllegalArgumentException for anything other than 0 or 1, leaving the object half
        // built.
        setSUTI(sUTIn);
        setClockQuality(clockQuality);
        setWorkDayValid(workDayValid);
        setYearValid(yearValid);
        setDataValid(dataValid);
        setWeekDayValid(weekDayValid);
        setTimeValid(timeValid);
    }

    /**
     * Creates a new DPTDateTime from the specified params.
     * 
     * @throws the
     *             PDU
     *             does not correspond to this DPT's main and minor type
     * @throws if
     *             the lengths of the PDU does not correspond to this DPT's PDU
     *             lengths of the
     *             specific minor type
     * @throws if
     *             the PDU's format is invalid
     * @see AbstractDPT#AbstractDPT(byte[] pduData, int mainType, int minorType)
     */
    public DPTDateTime(byte[] pduData, int minorType) throws DPTException {
        super(pduData, 19, minorType);
    }

    /**
     * @see #DPTDateTime(byte[], int)
     */
    public DPTDateTime(byte[] pduData) throws DPTException {
        this(pduData, DPT_DATE_TIME_MINOR);
    }

    /**
     * Sets if the time part of the date and time contains a valid value.
     */
    public void setTimeValid(boolean validTime) {
        // The validity flags are stored inverted: a set bit means the field is not valid, so a
        // zeroed byte reads as all fields valid.
        pduData[6] = setBit(pduData[6], 1, !validTime);
    }

    /**
     * @return true if the time part of the data and time is valid, false
     *         otherwise
     */
    public boolean isTimeValid() {
        return !isBitSet(pduData[6], 1);
    }

    /**
     * Sets if the week day part of the date and time contains a valid value.
     */
    public void setWeekDayValid(boolean weekDayValid) {
        pduData[6] = setBit(pduData[6], 2, !weekDayValid);
    }

    /**
     * @return true if the week day part of the data and time is valid, false
     *         otherwise
     */
    public boolean isWeekDayValid() {
        return !isBitSet(pduData[6], 2);
    }

    /**
     * Sets if the date part of the date and time contains a valid value.
     */
    public void setDataValid(boolean dateValid) {
        pduData[6] = setBit(pduData[6], 3, !dateValid);
    }

    /**
     * @return true if the date part of the data and time is valid, false
     *         otherwise
     */
    public boolean isDataValid() {
        return !isBitSet(pduData[6], 3);
    }

    /**
     * Sets if the year part of the date and time contains a valid value.
     */
    public void setYearValid(boolean yearValid) {
        pduData[6] = setBit(pduData[6], 4, !yearValid);
    }

    /**
     * @return true if the year part of the date and time is valid, false
     *         otherwise
     */
    public boolean isYearValid() {
        return !isBitSet(pduData[6], 4);
    }

    /**
     * Sets if the working day part of the date and time contains a valid value.
     */
    public void setWorkDayValid(boolean validDST) {
        pduData[6] = setBit(pduData[6], 5, !validDST);
    }

    /**
     * @return true if the working day part of the data and time is valid, false
     *         otherwise
     */
    public boolean isWorkDayValid() {
        return !isBitSet(pduData[6], 5);
    }

    /**
     * Sets if the clock device has a synchronous signal.
     */
    public void setClockQuality(boolean clockQuality) {
        // Unlike the validity flags, clock quality is stored as is, in the top bit of byte 7; the
        // other bits of byte 7 are never written here.
        pduData[7] = setBit(pduData[7], 7, clockQuality);
    }

    /**
     * @return true if the clock device has a synchronous signal, false
     *         otherwise
     */
    public boolean getClockQuality() {
        return isBitSet(pduData[7], 7);
    }

    /**
     * Sets if daylight saving time or standard time is active.
     * 
     * @param sUTi
     *            must be either {@link #STANDART_TIME} or
     *            {@link #SUMMER_TIME}
     * @throws IllegalArgumentException
     *             if sUTI is neither STANDART_TIME nor SUMMER_TIME
     */
    public void setSUTI(int sUTi) {
        // Bit 0 of byte 6 is set for summer time and clear for standard time.
        if (sUTi == STANDART_TIME) {
            pduData[6] = setBit(pduData[6], 0, false);
        } else if (sUTi == SUMMER_TIME) {
            pduData[6] = setBit(pduData[6], 0, true);
        } else {
            throw new IllegalArgumentException(
                    "The value should be 0 or 1, but is " + sUTi);
        }
    }

    /**
     * @return a value which will be either {@link #STANDART_TIME} or
     *         {@link #SUMMER_TIME}
     */
    public int getSUTI() {
        boolean suti = isBitSet(pduData[6], 0);
        return suti ? SUMMER_TIME : STANDART_TIME;
    }

    /**
     * Sets if the day is workingDay or saturday, sunday, holiday.
     */
    public void setWorkingDay(boolean workingDay) {
        // Stored directly, not inverted: bit 6 set means a working day.
        pduData[6] = setBit(pduData[6], 6, workingDay);
    }

    /**
     * @return true if the day is workingDay day is valid, false otherwise
     */
    public boolean isWorkingDay() {
        return isBitSet(pduData[6], 6);
    }

    /**
     * Sets if the clock is or is not in fault state.
     */
    public void setFault(boolean fault) {
        pduData[6] = setBit(pduData[6], 7, fault);
    }

    /**
     * @return true if the clock is in fault state, false otherwise
     */
    public boolean isFault() {
        return isBitSet(pduData[6], 7);
    }

    /**
     * Sets the seconds.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 59
     */
    public void setSeconds(int seconds) {
        assertRange(0, 59, seconds);
        // The mask keeps six bits; after the range check it never drops any bits of a valid value
        // (59 fits in 0x3F).
        pduData[5] = (byte) (seconds & 0x3F);
    }

    /**
     * @return the seconds.
     */
    public int getSeconds() {
        return pduData[5] & 0x3F;
    }

    /**
     * Sets the minutes.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 59
     */
    public void setMinutes(int minutes) {
        assertRange(0, 59, minutes);
        pduData[4] = (byte) (minutes & 0x3F);
    }

    /**
     * @return the minutes.
     */
    public int getMinutes() {
        return pduData[4] & 0x3F;
    }

    /**
     * Sets the hour of the day.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 24
     */
    public void setHourOfDay(int hourOfDay) {
        // 24 is allowed only as end of day, so minutes and seconds are forced to 0 first.
        assertRange(0, 24, hourOfDay);

        if(hourOfDay == 24) {
            setMinutes(0);
            setSeconds(0);
        }
        // Keeps the day-of-week bits (0xE0) and replaces the hour; 24 fits the five low bits. Any
        // old hour bits are not cleared first: hour 3 then hour 4 gives 7 in the low bits.
        pduData[3] = (byte) (((pduData[3] & 0xE0) | hourOfDay) & 0xFF);
    }

    /**
     * @return the hour of the day.
     */
    public int getHourOfDay() {
        return pduData[3] & 0x1F;
    }

    /**
     * Sets the day of the week.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 7
     */
    public void setDayOfWeek(int dayOfWeek) {
        assertRange(0, 7, dayOfWeek);
        // Keeps the hour bits and puts the day in bits 5 to 7; for example day 7 with hour 10
        // gives 0xEA.
        pduData[3] = (byte) ((pduData[3] & 0x1F) | (dayOfWeek << 5));
    }

    /**
     * @return the day of the week.
     */
    public int getDayOfWeek() {
        // The byte is widened with its sign, but the 0xE0 mask is applied before the shift, so the
        // result is always between 0 and 7.
        return (pduData[3] & 0xE0) >> 5;
    }

    /**
     * Sets the day of the month.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 31
     */
    public void setDayOfMonth(int dayOfMonth) {
        assertRange(0, 31, dayOfMonth);
        pduData[2] = (byte) (dayOfMonth & 0x1F);
    }

    /**
     * @return the day of month.
     */
    public int getDayOfMonth() {
        return pduData[2] & 0x1F;
    }

    /**
     * Sets the month.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 12
     */
    public void setMonth(int month) {
        assertRange(0, 12, month);
        pduData[1] = (byte) (month & 0xF);
    }

    /**
     * @return the month.
     */
    public int getMonth() {
        return pduData[1] & 0xF;
    }

    /**
     * Sets the year.
     * 
     * @throws IllegalArgumentException
     *             if the specified value is smaller than 0 or bigger than 255
     */
    public void setYear(int year) {
        assertRange(0, 255, year);
        // Stored as an unsigned byte; 255 is written as 0xFF and read back as 255 by getYear.
        pduData[0] = (byte) (year & 0xFF);
    }

    /**
     * @return the year.
     */
    public int getYear() {
        return pduData[0] & 0xFF;
    }

    /**
     * 8 bytes times 8 bits.
     */
    public int getPDUBitsLength() {
        return 64;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append("DPTDateTime (");
        toStringCommon(sb).append("year = ").append(getYear()).append(", ")
                .append("month = ").append(getMonth()).append(", ")
                .append("dayOfMonth = ").append(getDayOfMonth()).append(", ")
                .append("dayOfWeek = ").append(getDayOfWeek()).append(", ")
                .append("hourOfDay = ").append(getHourOfDay()).append(", ")
                .append("minutes = ").append(getMinutes()).append(", ")
                .append("seconds = ").append(getSeconds()).append(", ")
                .append("fault = ").append(isFault()).append(", ")
                .append("workingDay = ").append(isWorkingDay()).append(", ")
                .append("workingDayValid = ").append(isWorkDayValid())
                .append(", ").append("yearValid = ").append(isYearValid())
                .append(", ").append("dateValid = ").append(isDataValid())
                .append(", ").append("weekDayValid = ").append(isWeekDayValid())
                .append(", ").append("timeValid = ").append(isTimeValid())
                .append(", ").append("clockQuality = ").append(getClockQuality());
        sb.append(')');
        return sb.toString();
    }
}
