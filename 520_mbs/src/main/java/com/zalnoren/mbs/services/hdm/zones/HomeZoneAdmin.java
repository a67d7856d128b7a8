package com.zalnoren.mbs.services.hdm.zones;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * The home zones service: adds, finds and removes home zones.
 */
public interface HomeZoneAdmin {

    /**
     * @param zoneFilter an OSGi filter over the zones' properties, or null for all
     */
    HomeZone[] getHomeZones(String zoneFilter) throws InvalidSyntaxException;

    /**
     * @return the zone, or null
     */
    HomeZone getHomeZone(String uid);

    /**
     * @param uid a device's UID
     * @param type a zone type, or null for all
     * @return the zones that hold the device
     */
    HomeZone[] getDeviceHomeZones(String uid, String type);

    /**
     * @return the devices of the zones that match the filter
     */
    HomeDevice[] getHomeZonesDevices(String zoneFilter, boolean includeChildZones) throws InvalidSyntaxException;

    /**
     * @return the new zone
     */
    HomeZone addHomeZone(String uid, Map properties);

    /**
     * @return true if the zone existed
     */
    boolean removeHomeZone(String uid);
}
