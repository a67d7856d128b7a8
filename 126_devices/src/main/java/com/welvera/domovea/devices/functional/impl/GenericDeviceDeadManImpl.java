/*
 * Exposes up, down and stop commands on top of inherited on/off switching: up switches on, down
 * switches off, and stop calls the prefix-taking switchOff with the stop prefix. getIsOnProperty
 * is overridden so that the stop prefix has no state property to look up.
 */
package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.GenericDeviceDeadMan;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

/**
 * Implementation of the generic dead man device (up / down / stop).
 *
 */
public class GenericDeviceDeadManImpl extends AbstractOnOffInvertedDeviceWithLabelsImpl implements GenericDeviceDeadMan {

    static final String PREFIX_UPDOWN = "updown";
    static final String PREFIX_STOP = "stop";

    /**
     * {@inheritDoc}
     */
    protected GenericDeviceDeadManImpl(String uid, Map<String, ?> properties,
            ExtendedFunctionalItemFactory<?> extendedFunctionalItemFactory) {
        // Passes null where GenericDeviceOnOffImpl passes "isOn", together with the updown prefix.
        super(uid, properties, extendedFunctionalItemFactory, null,
                PREFIX_UPDOWN);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void up() {
        logInfo("up");
        this.switchOn();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void down() {
        logInfo("down");
        this.switchOff();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        logInfo("stop");
        this.switchOff(PREFIX_STOP);
    }

    /**
     * The stop prefix has no state property.
     */
    @Override
    protected String getIsOnProperty(String prefix) {
        // Returning null for stop keeps it apart from the updown state; any other prefix,
        // including updown, uses the parent's lookup.
        if (PREFIX_STOP.equals(prefix)) {
            return null;
        } else {
            return super.getIsOnProperty(prefix);
        }
    }

}
