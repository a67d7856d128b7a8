package com.welvera.domovea.helper.service;

/**
 * Ties a subscription, by name, to a device and a template.
 */
public interface SubscriptionDescriptor {

    /**
     * @return The name of the subscription
     */
    String getName();

    /**
     * @return The name of the device, the subscription is attached to
     */
    String getDeviceName();

    /**
     * @return the template of the subscription
     */
    String getTemplate();
}
