package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Purposed for a DA Device class which represents part of the ZigBee Time
 * cluster.
 * 
 */
@Item
@Name("Time Control")
@Description("Purposed for a DA Device class which represents part of the ZigBee Time cluster.")
@Version("1.0.0")
@ProviderType
public interface TimeControl extends FunctionalItem {

    /**
     * Read and written through getTime and setTime as milliseconds since 1970 UTC, even though the
     * description calls it an RFC1123-formatted string.
     */
    @Property(access = "RW")
   @Description("Represents time as RFC1123-formatted string.")
    public final static String PROPERTY_TIME = "time";

    /**
     * The value is a bit mask of the STATUS_*_BIT flags below. For example, 0x03 means master
     * clock and synchronized.
     */
    @Property(access = "RW")
   @Description("Represents time status.")
    public final static String PROPERTY_STATUS = "status";

    /**
     * Indicates whether the device is a master clock.
     */
    public final static int STATUS_MASTER_CLOCK_BIT = 0x01;

    /**
     * Indicates whether the device is synchronized.
     */
    public final static int STATUS_SYNCHRONIZED_BIT = 0x02;

    /**
     * Indicates whether the device is a master for the Zone and DST information
     * for the network.
     */
    public final static int STATUS_MASTER_ZONE_DST_CLOCK_BIT = 0x04;

    /**
     * Indicates that the device's original time source has been superseded.
     * This may happen due to a change in the Zigbee Network (e.g. loss of a
     * parent device). This flag will be reset by power reset.
     */
    public final static int STATUS_SUPERSEDING_BIT = 0x08;

    /**
     * Gets the time.
     * 
     * @return the difference in milliseconds between the desired time and
     *         midnight 01.01.1970 UTC
     * @throws IOException on communication failure
     */
    public long getTime() throws IOException;

    /**
     * Sets the time.
     * 
     * @param time the value to be set (the difference in milliseconds between
     *        the desired time and midnight 01.01.1970 UTC)
     * @throws IOException on communication failure
     */
    public void setTime(@Description("The difference in milliseconds "
            + "between the desired time and midnight 01.01.1970 UTC.") long time) throws IOException;

    /**
     * Gets the status of the device clock as defined in the ZigBee
     * specification.
     * 
     * @return the status
     * @throws IOException on communication failure
     */
    public int getStatus() throws IOException;

    /**
     * Sets the status of the device clock as defined in the ZigBee
     * specification.
     * 
     * @param status the status to be set
     * @throws IOException on communication failure
     */
    public void setStatus(@Description("The time status to be set") int status) throws IOException;
}
