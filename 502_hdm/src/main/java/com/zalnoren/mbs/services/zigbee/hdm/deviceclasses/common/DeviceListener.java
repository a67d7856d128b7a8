package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import java.util.Map;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * A listener interface for e.g. cluster attribute updates. This interface could only be
 * implemented by <code>DeviceClassObjects</code>.
 * 
 */
@ConsumerType
public interface DeviceListener {

    /**
     * Keys of the properties map passed to deviceChanged.
     */
    public static final String PROPERTY_CLUSTER_ID = "clusterId";

    public static final String PROPERTY_ATTRIBUTE_IDS = "attributeIds";

    /**
     * The device has been changed by an event or attribute reporting.
     */
    public static final int TRIGGERED_BY_EVENT = 0;

    /**
     * The device has been changed by an action either requested from items or the local API.
     */
    public static final int TRIGGERED_BY_ACTION = 1;

    /**
     * Indicates the source of the device changed event. Expected values are
     * <code>DeviceListener.TRIGGERED_BY_EVENT</code> and
     * <code> DeviceListener.TRIGGERED_BY_ACTION</code>.
     */
    public static final String PROPERTY_EVENT_SOURCE = "eventSource";

    public static final String PROPERTY_COMMAND_IDS = "commandIds";

    /**
     * Called when a device DCO is updated with some value.
     * 
     * @param properties
     *            the properties passed by the updated DCO (see PROPERTY_XYZ).
     */
    public void deviceChanged(Map properties);
}
