package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.ExternalizableMap;
import com.zalnoren.util.time.Time;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The Home Zone Storage provide methods for use by the Home Device Access API.
 * In particular the API is used for home zones storing, remove and update.
 */
public class HomeZoneStorage {
    /**
     * The path where the home zones are saved in the db.
     */
    private String[] pathZone;

    /**
     * DB for home zones storing.
     */
    private DB db;
    /**
     * The Device Access reference.
     */
    private DACore da;
    /**
     * A reference to the lock of the Device Access.
     */
    private Object lock;

    /**
     * Constructor.
     *
     * @param da reference to the Device Access for synchronization use only
     * @param lock a reference to the lock of the Device Access
     */
    public HomeZoneStorage(DACore da, Object lock) {
        this.da = da;
        this.lock = lock;

        // The last slot is left null and overwritten with the zone name before each DB access, so
        // the first three entries form the fixed root path shared by every zone.
        pathZone = new String[] {
            "HDM",
            "HDM_API",
            "Zones",
            null,
        };
    }

    /**
     * Set the reference to the zone DB.
     *
     * @param db zones DB
     */
    public void setDB(DB db) {
        this.db = db;
    }

    /**
     * Reload all zones and the system zone from the Home Zone DB.
     *
     * @return {@code true} if a DB exception occurs while the zone loading, else - {@code false}
     */
    public boolean loadZones(ZoneManager zoneManager) {
        // Slot 1 holds the start tick and slot 2 the last tick; resetting slot 1 from slot 2
        // before each report measures only the phase since the previous report.
        long[] time = null;
        if (LogInternal.hasMeasurements) {
            time = new long[] {0, Time.getTick(), 0};
            time[2] = time[1];
        }

        HomeZoneImpl[] zones;
        try {
            // Any failure leaves the zone manager untouched, because zones are only put into it
            // after the whole DB read has succeeded.
            zones = loadZonesFromDB(zoneManager, time);
        } catch (IllegalStateException ise) {
            // nothing to do: no log to be done
            return true;
        } catch (IOException ioe) {
            // nothing to do: no log to be done
            return true;
        } catch (Throwable t) {
            // Unlike the IllegalStateException and IOException cases, which were already logged or
            // need no log, other failures are logged here.
            HDMApiLog.errorStorage("Home zones cannot be loaded from the storage", t);
            return true;
        }

        if (LogInternal.hasMeasurements) {
            time[1] = time[2];
            HDMApiLog.measureInit(time, "[Zones DB] Load of " + (zones == null ? 0 : zones.length) + " zone(s) took: ");
        }

        if (zones != null && zones.length > 0) {
            ArrayList<String> addedZones = new ArrayList<String>(zones.length);

            synchronized (zoneManager.mapZones) {
                // When the system zone was read, the array has one more slot than loaded zones, so
                // the last slot may be null and is handled separately below.
                for (int i = 0; i < zones.length - 1; i++) {
                    loadZone(zones[i], zones, addedZones, zoneManager);
                }

                // the last slot stays empty when the system home zone was loaded
                int lastZoneIndex = zones.length - 1;
                // A null last slot means the system zone took one of the listed names, so there is
                // no regular zone to add there.
                if (zones[lastZoneIndex] != null) {
                    loadZone(zones[lastZoneIndex], zones, addedZones, zoneManager);
                }
            }

            if (LogInternal.hasMeasurements) {
                time[1] = time[2];
                HDMApiLog.measureInit(time, "[Zones DB] Load and adding of " + zones.length + " zone(s) in Device Access took: ");
            }
        }
        return false;
    }

    /**
     * Load home zones.
     *
     * @param zone the zone to be load
     * @param homeZones collection with all zones which should be load
     * @param addedZones the zones from {@code homeZones} which already has been loaded into the Device Access
     * @param zoneManager is used for adding the zone
     */
    private static void loadZone(HomeZoneImpl zone, HomeZoneImpl[] homeZones, ArrayList<String> addedZones, ZoneManager zoneManager) {
        // Parents are added before their children, so each zone finds its parents already
        // registered when it is linked to them.
        String zoneUID = zone.getUID();

        // The zone is already loaded
        if (addedZones.indexOf(zoneUID) > -1) {
            // A zone reached both as a parent and later in the main loop is added only once; the
            // list lookup costs linear time per call.
            return;
        }

        // The zone is first level zone
        if (zone.parentsCount == 0) {
            // The UID is recorded before the zone is added, so a repeated visit returns early.
            addedZones.add(zoneUID);
            loadZone(zone, homeZones, zoneManager);
            return;
        }

        // First loaded all parent zones
        for (int i = 0; i < zone.parentsCount; i++) {
            String parentZoneUID = zone.parents.get(i);

            // The parent zone is already loaded
            if (addedZones.indexOf(parentZoneUID) > -1) {
                continue;
            }

            // Obtain the parent zone and add it
            HomeZoneImpl parentZone = getHomeZone(homeZones, parentZoneUID);
            // Recursion walks up the parent chain; a parent UID that is not among the loaded zones
            // yields null here and fails inside the recursive call.
            loadZone(parentZone, homeZones, addedZones, zoneManager);
        }

        // All parents are added and now the zone can be added
        addedZones.add(zoneUID);
        loadZone(zone, homeZones, zoneManager);
    }

    /**
     * Obtain the home zone specified by the {@code zoneUID}.
     *
     * @param zones collection with home zones
     * @param zoneUID the UID of the home zone
     * @return the home zone specified by the {@code zoneUID} or {@code null} if such home zone isn't in the collection
     */
    private static HomeZoneImpl getHomeZone(HomeZoneImpl[] zones, String zoneUID) {
        for (int i = 0; i < zones.length; i++) {
            // The lookup is linear and expects every slot to be non-null; a null last slot left
            // after reading the system zone would fail here.
            if (zoneUID.equals(zones[i].getUID())) {
                return zones[i];
            }
        }

        // Cannot be possible
        return null;
    }

    /**
     * Load the home zone after all parents are registered.
     *
     * @param zone the zone to be loaded
     * @param zones collection with all zones which should be load
     * @param zoneManager is used for zone storing
     */
    private static void loadZone(HomeZoneImpl zone, HomeZoneImpl[] zones, ZoneManager zoneManager) {
        // This overload does the actual registration and assumes every parent is already in the
        // map and present in the given array.
        int devicesSize = zone.devices.size();
        String zoneUID = zone.getUID();

        // Add the zone in the list of all zones in the Device Access
        zoneManager.mapZones.put(zoneUID, zone);

        // If it is child zone - add it to parent child zones collection
        if (zone.parentsCount != 0) {
            for (int i = 0; i < zone.parentsCount; i++) {
                String parentZoneUID = zone.parents.get(i);
                HomeZoneImpl parentZone = getHomeZone(zones, parentZoneUID);
                // A zone with several parents is linked as a child of each of them.
                parentZone.children.add(zone);
                if (HDMApiLog.getDebugZones()) {
                    HDMApiLog.debugZones("Home zone with UID '" + zoneUID + "' has been added as a child zone to home zone with UID '" + parentZoneUID + '\'');
                }
            }
        }

        // Increase the available devices in the zones
        for (int i = 0; i < devicesSize; i++) {
            String device = zone.devices.get(i);

            if (HDMApiLog.getDebugZones()) {
                HDMApiLog.debugZones("Home device with UID '" + device + "' has been added to home zone with UID '" + zoneUID + '\'');
            }

            // The counter records how many zones hold the device; when it goes from none to one,
            // the device leaves the system home zone.
            Integer counter = zoneManager.devicesToZones.get(device);
            if (counter == null) {
                if (HDMApiLog.getDebugZones()) {
                    HDMApiLog.debugZones("Home device with UID '" + device + "' has been removed from the system home zone");
                }
                counter = 0;
            }

            zoneManager.devicesToZones.put(device, counter + 1);
        }
    }

    /**
     * Try load all home zones and the system home zone.
     *
     * @param time time for measurement; null if there is no measurement request
     * @return collection of loaded home zones; or null if there are no zones in the storage
     * @throws IOException if the storage is with incorrect zones
     * @throws IllegalStateException if the db is not passed or the Device Access is stopped
     */
    private HomeZoneImpl[] loadZonesFromDB(ZoneManager zoneManager, long[] time) throws IOException {
        // All zones from the DB

        HomeZoneImpl[] zones = null;

        // The list call uses only the three fixed parts of the path, without the per-zone slot.
        String[] rootPath = new String[] {
            pathZone[0],
            pathZone[1],
            pathZone[2]};

        String[] names;
        // Closing is checked under the Device Access lock, so the DB is not used after shutdown
        // has begun.
        synchronized (lock) {
            if (da.isClosed()) {
                if (HDMApiLog.getDebugStorage()) {
                    HDMApiLog.debugStorage("The Device Access is stopped and home zone loading is stopped");
                }
                // WARNING! This exception MUST be catched
                throw new IllegalStateException();
            }

            if (db == null) {
                HDMApiLog.warningStorage("The Home Zone Storage is not available. The home zones will not be loaded");
                // WARNING! This exception MUST be catched
                throw new IllegalStateException();
            }

            try {
                // A depth of 1 lists only the direct child names of the zone root.
                names = db.list(rootPath, (byte) 1);
            } catch (IOException ioe) {
                HDMApiLog.errorStorage("Home zones cannot be loaded from the storage", ioe);
                throw ioe;
            }
        }

        if (LogInternal.hasMeasurements) {
            HDMApiLog.measureInit(time, "[Zones DB] Load list with zones took: ");
        }

        if (names.length > 0) {
            ExternalizableHomeZone extZone = new ExternalizableHomeZone();

            // The array is sized for every name, so the slot the system zone would have used stays
            // null.
            zones = new HomeZoneImpl[names.length];

            int j = 0;
            // the notLoaded field is necessary only if more than one SYSTEM zone has been saved
            boolean systemZoneNotLoaded = true;
            // The lock is taken again for each zone instead of once for the whole loop, so
            // shutdown can end the load between two zones.
            for (int i = 0; i < names.length; i++) {
                // Load the next zone from the db
                synchronized (lock) {
                    if (da.isClosed()) {
                        if (HDMApiLog.getDebugStorage()) {
                            HDMApiLog.debugStorage("The Device Access is stopped and home zone loading is stopped");
                        }
                        // WARNING! This exception MUST be catched
                        throw new IllegalStateException();
                    }

                    if (db == null) {
                        HDMApiLog.warningStorage("The Home Zone Strorage is not available. The home zones will not be loaded");
                        // WARNING! This exception MUST be catched
                        throw new IllegalStateException();
                    }

                    // The shared path array is changed in place, so this write and the read that
                    // follows must stay under the same lock.
                    pathZone[ pathZone.length - 1 ] = names[i];

                    try {
                        // A single holder object is reused; its fields are overwritten on every
                        // read and copied out before the next one.
                        db.getValue(pathZone, extZone);
                    } catch (IOException ioe) {
                        HDMApiLog.errorStorage("Invalid home zone in storage '" + names[i] + '\'', ioe);
                        throw ioe;
                    }
                }

                if (LogInternal.hasMeasurements) {
                    HDMApiLog.measureInit(time, "[Zones DB] Load zone '" + names[i] + "' took: ");
                }

                // If this is the system home zone - it should NOT be added in {@code zones}
                if (systemZoneNotLoaded && "SYSTEM".equals(names[i])) {
                    synchronized (zoneManager.mapZones) {
                        // The system HomeZone will be replaced with the saved one
                        zoneManager.system.name = extZone.name;
                        // Only the first entry named SYSTEM updates the system zone; any later one
                        // is created as a regular zone.
                        zoneManager.system.isInternal = extZone.isInternal;
                        zoneManager.system.type = extZone.type;
                        zoneManager.system.updateProperties(extZone.properties, false, false, null);

                        systemZoneNotLoaded = false;
                    }
                } else {
                    // Add the newly loaded zone to the other zones
                    zones[j++] = zoneManager.createHomeZone(names[i], extZone.name, extZone.type, extZone.isInternal, extZone.parents, extZone.devices, extZone.waitedDevices, extZone.properties);
                }
            }
        }

        return zones;
    }

    /**
     * Saves the added zone in the db.
     *
     * @param zone added zone
     */
    void homeZoneAdded(HomeZoneImpl zone) {
        // The shared path array is written here without taking the lock, and a null DB would throw
        // a NullPointerException that the IOException handler below does not catch.
        pathZone[ pathZone.length - 1 ] = zone.getUID();
        try {
            ExternalizableHomeZone extZone = new ExternalizableHomeZone();
            extZone.name = zone.name;
            extZone.type = zone.type;
            extZone.isInternal = zone.isInternal;
            // Empty properties are saved as null instead of an empty map.
            extZone.properties = zone.properties.size() > 0 ? new ExternalizableMap(zone.properties) : null;
            extZone.devices = zone.devices;
            extZone.waitedDevices = zone.waitedDevices;
            extZone.parents = zone.parents;

            // The device, waited-device and parent lists are stored as the zone's own references,
            // not as copies.
            db.setValue(pathZone, extZone, (byte) 20);
        } catch (IOException ex) {
            HDMApiLog.errorStorage("Cannot save home zone in storage: " + pathZone[ pathZone.length - 1 ], ex);
        }
    }

    /**
     * Remove the zone, specified by the {@code zoneUID} from the db.
     *
     * @param zoneUID the removed zone UID
     */
    void homeZoneRemoved(String zoneUID) {
        pathZone[ pathZone.length - 1 ] = zoneUID;
        try {
            db.delete(pathZone);
        } catch (IOException ex) {
            HDMApiLog.errorStorage("Cannot delete home zone from storage: " + zoneUID, ex);
        }
    }

    /**
     * Saves the updated zone in the db.
     *
     * @param zone updated zone
     */
    void homeZoneUpdated(HomeZoneImpl zone) {
        // it can be performed as an added zone
        homeZoneAdded(zone);
    }

    /**
     * Saves the zone with updated parents in the db.
     *
     * @param zone zone with updated parents
     */
    void homeZoneParentsUpdated(HomeZoneImpl zone) {
        // it can be performed as an added zone
        homeZoneAdded(zone);
    }

    /**
     * Saves the zone with updated devices in the db.
     *
     * @param zone zone with updated devices
     */
    void homeZoneDevicesUpdated(HomeZoneImpl zone) {
        // it can be performed as an added zone
        homeZoneAdded(zone);
    }

    /**
     * Saves the zone with updated properties in the db.
     *
     * @param zone zone with updated properties
     */
    void homeZonePropertiesUpdated(HomeZoneImpl zone) {
        // it can be performed as an added zone
        homeZoneAdded(zone);
    }

}
