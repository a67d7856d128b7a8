package com.zalnoren.mbs.services.knx.hdmadapter.dcs;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * This class represents a KNX clock device.
 * 
 * 
 * @deprecated This interface is deprecated.
 */
@Deprecated
public interface KnxClock extends Actuator {

    /**
     * Property for the date and the time.
     */
    static final String PROPERTY_DATE_AND_TIME = "dateAndTime";

    /**
     * Property for the date.
     */
    static final String PROPERTY_DATE = "date";

    /**
     * Property for the time.
     */
    static final String PROPERTY_TIME = "time";

    /**
     * Getter for date and time attribute.
     * 
     * @return date and the time.
     * @throws HomeDeviceException
     */
    public DateTime getDateAndTime() throws HomeDeviceException;

    /**
     * Sets the date and the time.
     * 
     * @param dateTime
     *            new date and time value.
     * @throws HomeDeviceException
     */
    public void setDateAndTime(DateTime dateTime) throws HomeDeviceException;

    /**
     * Getter for the date.
     * 
     * @return date
     * @throws HomeDeviceException
     */
    public Date getDate() throws HomeDeviceException;

    /**
     * Sets the date.
     * 
     * @param date
     *            new date value.
     * @throws HomeDeviceException
     */
    public void setDate(Date date) throws HomeDeviceException;

    /**
     * Getter for the time.
     * 
     * @return time
     * @throws HomeDeviceException
     */
    public Time getTime() throws HomeDeviceException;

    /**
     * Sets the time.
     * 
     * @param time
     *            new time value.
     * @throws HomeDeviceException
     */
    public void setTime(Time time) throws HomeDeviceException;
}
