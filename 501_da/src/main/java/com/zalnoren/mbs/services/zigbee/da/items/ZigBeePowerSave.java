package com.zalnoren.mbs.services.zigbee.da.items;

import com.zalnoren.mbs.services.da.items.maintenance.PowerSave;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Numeric;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This item is used for ZigBee sleepy devices. It provides support 
 * with the Poll Control cluster and access to the long and short poll 
 * intervals of the device.
 * 
 */
@Item
@Name("ZigBee Power Save")
@Version("1.0.1")
@Description("Provides support for ZigBee sleepy devices with Poll Control cluster.")
@ProviderType
public interface ZigBeePowerSave extends PowerSave {
    
 
    /**
     * Property for the short poll interval.
     */
    @Property(access = "RW")
    @Numeric(min = "250", max = "16383750", step = "250")
    @Description("Represents short poll interval.")
    public static final String PROPERTY_SHORT_POLL_INTERVAL = "shortPollInterval";

    /**
     * Property for the long poll interval.
     */
    @Property(access = "RW")
    @Numeric(min = "1000", max = "1802240000", step = "250")
    @Description("Represents long poll interval.")
    public static final String PROPERTY_LONG_POLL_INTERVAL = "longPollInterval";

    /**
     * Operation for subscription. Callers of this method intend to 
     * communicate with the device when it wakes up.
     */
    public final static String OPERATION_SUBSCRIBE = "subscribe";
    
    /**
     * Operation for unsubscription. Callers of this method declare 
     * that they are no more interested in communication with the device.
     */
    public final static String OPERATION_UNSUBSCRIBE = "unsubscribe";

    /**
     * @param oneTime {@code true} if one-time condition is required or  
     *        {@code false} if multiple time subscription is required.
     * @param seconds number of seconds the subscriber will need the poll device.
     * @return The subscription id or -1 if the subscription could not be added.
     */ 
    @Operation
    @Description("Callers of this method intend to communicate with the device when it wakes up.")
    public int subscribe(@Description("Specifies a one time or multiple time subscription.") boolean oneTime, 
                         @Description("Specifies a how many seconds the subscriber will need.") int seconds);
    
    /**
     * @param subscriptionId unique identificator of subscription
     */ 
    @Operation
    @Description("Callers declare that they are no more interested in communication with the device.")
    public void unsubscribe(@Description("The subscription identifier.") int subscriptionId);

    /**
     * @return the value of the short poll interval
     * @throws IOException in case of communication failure.
     */
    public long getShortPollInterval() throws IOException;

    /**
     * Sets a new value for the short poll interval.
     * @param shortPollInterval the new poll interval value.
     * @throws IOException in case of communication failure.
     */
    public void setShortPollInterval(@Description("The short polling interval in in milliseconds.") 
                                     @Numeric(min="250")long shortPollInterval) throws IOException;
    
    /**
     * @return the value of the long poll interval
     * @throws IOException in case of communication failure.
     */
    public long getLongPollInterval() throws IOException;
    
    /**
     * Sets a new value for the long poll interval.
     * @param longPollInterval the new long poll interval value.
     * @throws IOException in case of communication failure.
     */
    public void setLongPollInterval(@Description("The long polling interval in in milliseconds.") 
                                    @Numeric(min="1000") long longPollInterval) throws IOException;
}
