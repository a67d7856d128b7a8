package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.util.ArrayList;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The System {@code hdm.api.Zone} implementation.
 * Note that the system zone cannot be used for adding devices or child zones.
 */
public class SystemHomeZone extends HomeZoneImpl implements HomeZone {
    /**
     * Constructor. Creates a new HomeZoneImpl object.
     */
    public SystemHomeZone(ZoneManager zoneManager) {
        // The system zone has the fixed UID SYSTEM, which matches the DB entry name that
        // HomeZoneStorage treats as the system zone.
        super("SYSTEM", 0, 0, null, zoneManager, false, true);
    }

    @Override
    public HomeZone[] getParents() {
        // System zone has no parents
        return null;
    }

    @Override
    public void addChildZoneSecure(HomeZone child) {
        Utility.throwIllegalArgumentException("Cannot add child zone to the system home zone", HDMApiLog.ZONES);
    }

    @Override
    public void addDeviceSecure(HomeDevice device) {
        Utility.throwIllegalArgumentException("Cannot add device to the system home zone", HDMApiLog.ZONES);
    }

    @Override
    public Boolean removeChildZoneSecure(HomeZone child) {
        Utility.throwIllegalArgumentException("Cannot remove child zone from the system home zone", HDMApiLog.ZONES);
        // Never reached, because the call above throws; the return is there only so the method
        // compiles.
        return null;
    }

    @Override
    public Boolean removeDeviceSecure(HomeDevice device) {
        Utility.throwIllegalArgumentException("Cannot remove device from the system home zone", HDMApiLog.ZONES);
        return null;
    }

    @Override
    public ArrayList<HomeZoneImpl> getChildZonesSecure(String childFilter) throws InvalidSyntaxException {
        // all zones without parents are children of the system zone
        return zoneManager.getHomeZonesSecure(getChildZonesSecure(), childFilter, false/*no parents of the system home zone*/, false);
    }

    /**
     * The result holds every root zone, that is each zone with no parents, taken as a snapshot
     * under the map lock.
     */
    private ArrayList<HomeZoneImpl> getChildZonesSecure() {
        ArrayList<HomeZoneImpl> childZones;
        synchronized (zoneManager.mapZones) {
            childZones = new ArrayList<HomeZoneImpl>(zoneManager.mapZones.size() + 1);
            // add all zones without parents
            for (HomeZoneImpl zone : zoneManager.mapZones.values()) {
                if (zone.parentsCount == 0) {
                    childZones.add(zone);
                }
            }
        }
        return childZones;
    }

    @Override
    public ArrayList<HomeZoneImpl> getZonesSecure(boolean includeChildZones) {
        synchronized (zoneManager.mapZones) {
            ArrayList<HomeZoneImpl> zones;

            if (includeChildZones) {
                zones = new ArrayList<HomeZoneImpl>(zoneManager.mapZones.size() + 1);

                // include all child zones (no parents exists)
                ArrayList<HomeZoneImpl> childZones = getChildZonesSecure();
                // Each root zone is followed directly by its descendants, and the system zone is
                // always added last.
                for (int i = childZones.size() - 1; i >= 0; i--) {
                    final HomeZoneImpl child = childZones.get(i);
                    zones.add(child);
                    // add also all children for this child zone
                    child.getAllChildZonesSecure(zones);
                }
            } else {
                zones = new ArrayList<HomeZoneImpl>(1);
            }

            // Add the system home zone
            zones.add(this);
            return zones;
        }
    }

    @Override
    protected ArrayList<HomeDeviceImpl> getDevicesUnsecure(String deviceFilter, boolean includeChildZones) throws InvalidSyntaxException {
        if (includeChildZones) {
            // returns all devices from all zones
            return zoneManager.apiDeviceManager.getHomeDevicesUnsecure(deviceFilter);
        }

        // else - returns all devices in this system home zone (there is no more)
        return super.getDevicesUnsecure(deviceFilter, false);
    }

    @Override
    public String getName() {
        // For default value is stored empty string as a name of the system home zone
        String result = super.getName();
        // An empty stored name is reported as SYSTEM.
        return result.length() == 0 ? "SYSTEM" : result;
    }

    @Override
    public String[] getParentsUIDs() {
        // The system zone has no parents
        return null;
    }

    @Override
    protected boolean isHomeZoneRemoved() {
        // System home zone cannot be removed
        return false;
    }

}
