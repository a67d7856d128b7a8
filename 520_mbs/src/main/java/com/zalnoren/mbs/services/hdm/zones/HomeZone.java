package com.zalnoren.mbs.services.hdm.zones;

import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * A home zone: a named group of home devices (a room, a floor ...) that can hold child zones. Device class
 * properties and operations can be set and invoked on all devices of a zone at once.
 */
public interface HomeZone {

    String getUID();

    String getName();

    /**
     * Changes only the display name; the UID stays.
     */
    void setName(String name);

    /**
     * @return the zone's types
     */
    String[] getTypes();

    /**
     * Replaces all types; hasType checks against the new ones.
     */
    void setTypes(String[] types);

    /**
     * @return true if the zone has the type
     */
    boolean hasType(String type);

    /**
     * @return true for a zone that is used internally and not shown to users
     */
    boolean isInternal();

    void setInternal(boolean internal);

    /**
     * @return the zone's properties, by name
     */
    Map getProperties();

    /**
     * Replaces the zone's properties as a whole.
     */
    void setProperties(Map properties);

    String getProperty(String name);

    /**
     * Values set one by one are strings, though getProperties returns a raw Map.
     */
    void setProperty(String name, String value);

    /**
     * @return the zones this zone is a child of
     */
    HomeZone[] getParents();

    /**
     * @param childFilter an OSGi filter over the child zones' properties, or null for all
     * @return the matching child zones
     */
    HomeZone[] getChildZones(String childFilter) throws InvalidSyntaxException;

    /**
     * The child zone then lists this zone among its getParents.
     */
    void addChildZone(HomeZone child);

    /**
     * @return true if the zone was a child of this zone
     */
    boolean removeChildZone(HomeZone child);

    /**
     * A device may be in several zones; HomeZoneAdmin.getDeviceHomeZones lists them.
     */
    void addDevice(HomeDevice device);

    /**
     * @return true if the device was in the zone
     */
    boolean removeDevice(HomeDevice device);

    /**
     * @param deviceFilter an OSGi filter over the devices' properties, or null for all
     * @param includeChildZones whether the devices of the child zones count too
     * @return the matching devices of the zone
     */
    HomeDevice[] getDevices(String deviceFilter, boolean includeChildZones) throws InvalidSyntaxException;

    /**
     * Sets a device class property on every device of the zone that has the device class.
     */
    void setDCOProperty(String deviceClass, String propertyName, Object value, boolean includeChildZones);

    /**
     * Invokes a device class operation on every device of the zone that has the device class.
     */
    void invokeDCOOperation(String deviceClass, String operationName, Object[] arguments, boolean includeChildZones);
}
