package com.zalnoren.mbs.impl.services.da.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceSpiInternal;
import com.zalnoren.mbs.services.db.DB;

import java.util.HashMap;

/**
 * Holds one shared path array and one shared externalizable device, and every method overwrites
 * them. Concurrent calls would interfere, so callers must not overlap operations.
 */
public class HDMApiDeviceStorage {
    /**
     * Path when the device is stored/loaded.
     */
    private String[] pathDevice = new String[]
            {
                    "HDM", "HDM_API", "Devices", ""
            };


    /**
     * Externalizable Home device.
     */
    private ExternalizableHomeDevice extDevice = new ExternalizableHomeDevice();

    /**
     * DB implementation.
     */
    private DB db;

    /** Constructor. */
    public HDMApiDeviceStorage() {
    }

    /**
     * Set DB implementation.
     *
     * @param db DB implementation.
     */
    public void setDB(DB db) {
        this.db = db;
    }

    /**
     * Synchronize devices with the stored ones.
     *
     * @param extDeviceInternals Externalizable Home device Internals mapped by initial UID
     * @throws Throwable Any exception occurred
     */
    public void synchronizeDB(HashMap<String, ExternalizableDeviceInternal21> extDeviceInternals) throws Throwable {
        for (String initialUID : extDeviceInternals.keySet()) {
            // The same extDevice instance is refilled for each UID and written immediately, before
            // the next iteration overwrites it.
            extDevice.set(initialUID);

            // The last path element is the device's initial UID. Example:
            // "HDM","HDM_API","Devices", followed by that UID.
            pathDevice[3] = initialUID;
            db.setValue(pathDevice, extDevice, (byte) 20);

            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The device '" + initialUID + "' is stored");
            }
        }
    }

    /**
     * Load the Home device with the specified <code>deviceSpiInternal</code>.
     *
     * @param deviceSpiInternal DeviceSpiInternal instance
     * @return Externalizable Home device
     */
    public ExternalizableHomeDevice loadDevice(HomeDeviceSpiInternal deviceSpiInternal) {
        // With no DB set, loading logs a warning and returns null instead of failing.
        if (db == null) {
            HDMApiLog.warningStorage("The Device Access storage is not available and the Device for device spi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + "' is not loaded");

            return null;
        }

        pathDevice[3] = deviceSpiInternal.getInitialUID();

        try {
            // Loads into the shared extDevice and returns that same instance. A later load or
            // store overwrites what the caller holds.
            db.getValue(pathDevice, extDevice);

            return extDevice;

        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot load the Device for device spi '" + deviceSpiInternal.getSpiUID() + "' of adapter '" + deviceSpiInternal.getAdapterName() + '\'', t);

            return null;
        }
    }

    /**
     * Store the specified <code>HomeDevice</code>.
     *
     * @param device Device to store
     */
    public void storeDevice(HomeDeviceImpl device) {
        if (db == null) {
            HDMApiLog.warningStorage("The Device Access storage is not available and the device '" + device.getUID() + "' is not stored");

            return;
        }

        // The device data is copied in before the key is set. If reading the initial UID throws,
        // the failure is logged and nothing is written.
        extDevice.setDevice(device);

        try {
            pathDevice[3] = device.getDeviceInternal().getDeviceSpiInternal().getInitialUID();

            db.setValue(pathDevice, extDevice, (byte) 20);

            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The device '" + device.getUID() + "' is stored");
            }

        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot store the device '" + device.getUID() + '\'', t);
        }
    }

    /**
     * Remove the specified <code>device</code> from the storage.
     *
     * @param id Device id to be removed
     * @param initialUID Device initial id
     */
    public void removeDevice(String id, String initialUID) {
        if (db == null) {
            HDMApiLog.warningStorage("The Device Access storage is not available and the Device '" + id + "' is not removed from the storage");

            return;
        }

        try {
            pathDevice[3] = initialUID;

            db.delete(pathDevice);

            if (HDMApiLog.getDebugStorage()) {
                HDMApiLog.debugStorage("The Device '" + id + "' is removed from the Device Access storage");
            }

        } catch (Throwable t) {
            HDMApiLog.errorStorage("Cannot delete Device '" + id + "' from the Device Access storage", t);
        }
    }
}
