package com.zalnoren.mbs.services.hdm.config;

import java.util.Map;

/**
 * The configuration of one home zone.
 */
public interface HomeZoneConfiguration {

    /**
     * Other zones and devices are named by UID too, in getDevices and getParents.
     */
    String getUID();

    String getName();

    String[] getTypes();

    /**
     * Same meaning as HomeZone.isInternal: used internally and not shown to users.
     */
    boolean isInternal();

    /**
     * @return further properties of the zone, or null
     */
    Map getProperties();

    /**
     * @return the UIDs of the zone's devices, or null
     */
    String[] getDevices();

    /**
     * @return the UIDs of the zone's parents, or null
     */
    String[] getParents();
}
