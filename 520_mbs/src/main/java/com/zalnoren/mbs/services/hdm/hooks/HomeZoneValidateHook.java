package com.zalnoren.mbs.services.hdm.hooks;

import java.util.Map;

import com.zalnoren.mbs.services.hdm.zones.HomeZone;

/**
 * A hook, registered as a service, that checks changes of home zones before they are made; it throws a runtime
 * exception to refuse one.
 */
public interface HomeZoneValidateHook {

    /**
     * @param zoneUID the new zone's UID
     * @param properties the new zone's properties
     */
    void validateAddingProperties(String zoneUID, Map properties);

    void validateProperty(HomeZone zone, String propertyName, Object propertyValue);

    /**
     * includeChildZones tells whether the devices of child zones are meant too, as with
     * HomeZone.setDCOProperty.
     */
    void validateDCOProperty(HomeZone zone, String deviceClass, String propertyName, Object propertyValue,
            boolean includeChildZones);

    /**
     * Same as validateDCOProperty, for an operation and its arguments.
     */
    void validateDCOOperation(HomeZone zone, String deviceClass, String operationName, Object[] arguments,
            boolean includeChildZones);
}
