package com.welvera.domovea.helper.service;

/**
 * A named measure that ties a device to a subscription by their names.
 */
public interface MeasureDescriptor {

    /**
     * @return The name of the measure
     */
    String getName();

    /**
     * @return The name of the device, the measure is attached to
     */
    String getDeviceName();

    /**
     * @return The name of the subscription the measure is using
     */
    String getSubscriptionName();

    /**
     * @return the type of the measure
     */
    String getType();
}
