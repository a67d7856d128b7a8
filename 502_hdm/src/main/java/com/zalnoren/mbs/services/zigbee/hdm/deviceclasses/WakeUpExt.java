package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.deviceclasses.WakeUp;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface WakeUpExt extends WakeUp {
    //operations and properties constants

    /**
     * Property name for the device Short Poll Interval.
     */
    public static final String PROPERTY_SHORT_POLL_INTERVAL = "shortPollInterval";

    /**
     * Property name for the device Long Poll Interval.
     */
    public static final String PROPERTY_LONG_POLL_INTERVAL = "longPollInterval";

    /**
     * Operation name for subscriptions
     */
    public static final String OPERATION_SUBSCRIBE = "subscribe";

    /**
     * Operation name for unsubscriptions
     */
    public static final String OPERATION_UNSUBSCRIBE = "unsubscribe";

    /**
     * Subscription method that additionally allows control over Long
     * Poll Interval setting.
     * @param longPollIntervalRequired whether the Long Poll Interval is required
     * @param subscriptionPollInterval the poll interval of the subscription
     * @return the subscription ID
     */
    int subscribe(boolean longPollIntervalRequired, int subscriptionPollInterval);


    /**
     * Removes a subscription.
     * @param subscriptionId the subscription ID
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void unsubscribe(int subscriptionId) throws HomeDeviceException;


    /**
     * Gets the Short Poll Interval of the node.
     * @return the short poll interval
     */
    long getShortPollInterval() throws HomeDeviceException;

    /**
     * Attempts to set new short poll interval for the node.
     * @param value the new short poll interval
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setShortPollInterval(long value) throws HomeDeviceException;

    /**
     * Gets the Long Poll Interval of the node.
     * @return the long poll interval
     */
    long getLongPollInterval() throws HomeDeviceException;

    /**
     * Attempts to set new long poll interval for the node.
     * @param value the new long poll interval
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setLongPollInterval(long value) throws HomeDeviceException;

}
