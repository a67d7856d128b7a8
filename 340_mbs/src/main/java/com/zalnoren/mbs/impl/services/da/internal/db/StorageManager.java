/*
 * Opens the custom DB under the alias "hdm" and hands it to the device storage and to every
 * registered Storage. On load it brings the stored data up to format version 21 before loading
 * devices. load reads the version number kept at the HDM root, runs the converters from that
 * version upward, and then reconciles the roots recorded under HDM/Internal/Storage with the roots
 * of the current Storage objects. open must run before load, because load uses the DB obtained
 * there without checking it. The shared lock object guards db, and conversion and synchronization
 * also hold the DB's own lock.
 */
package com.zalnoren.mbs.impl.services.da.internal.db;

import com.zalnoren.mbs.impl.services.da.common.loader.DeviceClassLoader;
import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.LogInternal;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_10_to_11.Convert10To11;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_11_to_12.Convert11To12;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_12_to_13.Convert12To13;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_13_to_14.Convert13To14;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_14_to_15.Convert14To15;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_15_to_16.Convert15To16;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_16_to_17.Convert16To17;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_17_to_18.Convert17To18;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_18_to_19.Convert18To19;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_19_to_20.Convert19To20;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_20_to_21.Convert20To21;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_7_to_8.Convert7To8;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_8_to_9.Convert8To9;
import com.zalnoren.mbs.impl.services.da.internal.db.convert_9_to_10.Convert9To10;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertySpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.devices.ExternalizableDeviceInternal21;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceStorage;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.util.ArrayList;
import java.util.HashMap;

public class StorageManager {

    /**
     * The alias passed to getCustomDB; BackupProviderImpl reports the same alias for backups.
     */
    public static final String DB_ALIAS = "hdm";

    /**
     * The oldest format version that can still be converted; BackupProviderImpl accepts versions
     * from here up to VERSION.
     */
    public static final int VERSION_7 = 7;
    private static final int VERSION_8 = 8;
    private static final int VERSION_9 = 9;
    private static final int VERSION_10 = 10;
    private static final int VERSION_11 = 11;
    private static final int VERSION_12 = 12;
    private static final int VERSION_13 = 13;
    private static final int VERSION_14 = 14;
    private static final int VERSION_15 = 15;
    private static final int VERSION_16 = 16;
    private static final int VERSION_17 = 17;
    private static final int VERSION_18 = 18;
    private static final int VERSION_19 = 19;
    private static final int VERSION_20 = 20;
    /**
     * The current format version, written into an empty DB and reached at the end of the
     * conversion chain; VERSION_TEXT carries the same number as text.
     */
    public static final int VERSION = 21;
    public static final String VERSION_TEXT = "21";

    /**
     * Path segments: ROOT alone holds the version number, and ROOT/INTERNAL/STORAGE holds the list
     * of storage roots.
     */
    public static final String ROOT = "HDM";
    public static final String INTERNAL = "Internal";
    private static final String STORAGE = "Storage";

    /**
     * Returned by getDBVersion when the version can't be read or written, or is newer than
     * VERSION; load then returns without loading anything.
     */
    private static final int DB_ERROR = -1;

    private DACore da;

    private DBManager dbManager;

    private DeviceStorage deviceStorage;

    /**
     * Additional storages, each keeping data under its own root; they receive the DB on open and
     * close, and they are synchronized and loaded after the device storage.
     */
    private ArrayList<Storage> storages;

    /**
     * Stays null until open runs on a live Device Access, and becomes null again after close; it
     * is only changed while lock is held.
     */
    private DB db;

    /**
     * A monitor supplied by the caller; open, close and the conversion part of load all
     * synchronize on it.
     */
    private Object lock;

    public StorageManager(DACore da, DBManager dbManager, DeviceStorage deviceStorage, ArrayList<Storage> storages,
            Object lock) {
        this.da = da;
        this.dbManager = dbManager;
        this.deviceStorage = deviceStorage;
        this.storages = storages;
        this.lock = lock;
        this.db = null;
    }

    public void open() throws Exception {
        synchronized (lock) {
            // When Device Access is already closed, no DB is obtained and db stays null.
            if (da.isClosed()) {
                return;
            }
            db = dbManager.getCustomDB(DB_ALIAS);
            deviceStorage.setDB(db);

            // Counts down from size-1 to 0; with an empty list the body never runs.
            for (int s = storages.size(); s-- > 0;) {
                storages.get(s).setDB(db);
            }
        }

        if (LogInternal.getDebugStorage()) {
            LogInternal.debugStorage("The Device Access storage is opened");
        }
    }

    /**
     * Does nothing if the storage was never opened or is already closed. A failure in
     * ungetCustomDB is only logged, and the references are cleared anyway, so later calls see a
     * closed storage.
     */
    public void close() {
        synchronized (lock) {
            if (db == null) {
                return;
            }

            try {
                dbManager.ungetCustomDB(db);
            } catch (Throwable t) {
                LogInternal.errorStorage("Error occurred during Device Access storage closing", t);
            }

            db = null;

            deviceStorage.setDB(null);

            for (int s = storages.size(); s-- > 0;) {
                storages.get(s).setDB(null);
            }
        }

        if (LogInternal.getDebugStorage()) {
            LogInternal.debugStorage("The Device Access storage is closed");
        }
    }

    /**
     * Returns true when nothing was loaded: Device Access is closed, the version is unusable, a
     * converter failed or root synchronization failed. Otherwise it loads the devices and storages
     * and returns false.
     */
    public boolean load(DeviceManager deviceManager, DAPropertyManager propertyManager) {
        synchronized (lock) {
            // Check if DA is closed
            if (da.isClosed()) {
                return true;
            }

            // The DB lock is held through conversion and synchronization, and the finally block
            // releases it on every early return inside.
            db.lock();
            try {
                // Objects created for one conversion step are passed on to later steps in the same
                // run, so a multi-step upgrade shares them; each later case creates one only if an
                // earlier case left it null.
                HDMPropertyManager9 hdmPropertyManager9 = null;
                ExternalizableDCOPool9 dcoPool9 = null;
                ExternalizableDCOPool14 dcoPool14 = null;
                ExternalizableDCOSpiPool17 dcoSpiPool17 = null;
                ExternalizableDCOSpiPool19 dcoSpiPool19 = null;
                ExternalizableDCOPropertyPool9 dcoPropertyPool9 = null;
                ExternalizableDCOPropertyPool14 dcoPropertyPool14 = null;
                ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17 = null;
                DeviceClassLoader deviceClassLoader = da.getDeviceClassLoader();

                // There is no break between the conversion cases, so entering at the stored
                // version runs every converter from there up to 21 in order. For example, version
                // 17 runs 17→18, 18→19, 19→20 and 20→21. A converter returning true stops the
                // load. Version 21 goes to default and straight on to synchronization.
                switch (getDBVersion()) {
                case DB_ERROR:
                    return true;
                case VERSION_7:
                    LogInternal.infoStorage("Convert HDM DB version 7 to version 8");
                    if (new Convert7To8().convert(db)) {
                        return true;
                    }
                    // and to 9
                case VERSION_8:
                    LogInternal.infoStorage("Convert HDM DB version 8 to version 9");
                    if (new Convert8To9().convert(db)) {
                        return true;
                    }
                    // and to 10
                case VERSION_9:
                    LogInternal.infoStorage("Convert HDM DB version 9 to version 10");
                    hdmPropertyManager9 = new HDMPropertyManager9();
                    dcoPool9 = new ExternalizableDCOPool9();
                    dcoPropertyPool9 = new ExternalizableDCOPropertyPool9();
                    if (new Convert9To10(hdmPropertyManager9, dcoPool9, dcoPropertyPool9).convert(db)) {
                        return true;
                    }
                    // and to 11
                case VERSION_10:
                    // A version-10 DB enters here directly without running case 9, so any missing
                    // objects are created here.
                    hdmPropertyManager9 = hdmPropertyManager9 == null ? new HDMPropertyManager9() : hdmPropertyManager9;
                    dcoPool9 = dcoPool9 == null ? new ExternalizableDCOPool9() : dcoPool9;
                    dcoPropertyPool9 = dcoPropertyPool9 == null ? new ExternalizableDCOPropertyPool9() : dcoPropertyPool9;

                    LogInternal.infoStorage("Convert HDM DB version 10 to version 11");
                    if (new Convert10To11(hdmPropertyManager9, dcoPool9, dcoPropertyPool9).convert(db)) {
                        return true;
                    }

                    // and to 12
                case VERSION_11:
                    LogInternal.infoStorage("Convert HDM DB version 11 to version 12");
                    if (new Convert11To12().convert(db)) {
                        return true;
                    }

                case VERSION_12:
                    LogInternal.infoStorage("Convert HDM DB version 12 to version 13");
                    if (new Convert12To13().convert(db)) {
                        return true;
                    }

                case VERSION_13:
                    hdmPropertyManager9 = hdmPropertyManager9 == null ? new HDMPropertyManager9() : hdmPropertyManager9;
                    dcoPool9 = dcoPool9 == null ? new ExternalizableDCOPool9() : dcoPool9;
                    dcoPropertyPool9 = dcoPropertyPool9 == null ? new ExternalizableDCOPropertyPool9() : dcoPropertyPool9;
                    // The version-14 pools are created fresh here because no earlier case makes
                    // them.
                    dcoPool14 = new ExternalizableDCOPool14();
                    dcoPropertyPool14 = new ExternalizableDCOPropertyPool14();

                    LogInternal.infoStorage("Convert HDM DB version 13 to version 14");
                    if (new Convert13To14(hdmPropertyManager9, dcoPool9, dcoPropertyPool9, dcoPool14, dcoPropertyPool14)
                            .convert(db)) {
                        return true;
                    }

                case VERSION_14:
                    hdmPropertyManager9 = hdmPropertyManager9 == null ? new HDMPropertyManager9() : hdmPropertyManager9;
                    dcoPool14 = dcoPool14 == null ? new ExternalizableDCOPool14() : dcoPool14;
                    dcoPropertyPool14 = dcoPropertyPool14 == null ? new ExternalizableDCOPropertyPool14() : dcoPropertyPool14;

                    LogInternal.infoStorage("Convert HDM DB version 14 to version 15");
                    if (new Convert14To15(hdmPropertyManager9, dcoPool14, dcoPropertyPool14, deviceClassLoader).convert(db)) {
                        return true;
                    }

                case VERSION_15:
                    LogInternal.infoStorage("Convert HDM DB version 15 to version 16");
                    if (new Convert15To16().convert(db)) {
                        return true;
                    }

                case VERSION_16:
                    hdmPropertyManager9 = hdmPropertyManager9 == null ? new HDMPropertyManager9() : hdmPropertyManager9;
                    dcoPool14 = dcoPool14 == null ? new ExternalizableDCOPool14() : dcoPool14;
                    dcoPropertyPool14 = dcoPropertyPool14 == null ? new ExternalizableDCOPropertyPool14() : dcoPropertyPool14;
                    // The SPI pools first appear at this step, so they are always created new
                    // here.
                    dcoSpiPool17 = new ExternalizableDCOSpiPool17();
                    dcoPropertySpiPool17 = new ExternalizableDCOPropertySpiPool17();

                    LogInternal.infoStorage("Convert HDM DB version 16 to version 17");
                    if (new Convert16To17(hdmPropertyManager9, propertyManager, dcoPool14, dcoPropertyPool14, dcoSpiPool17,
                            dcoPropertySpiPool17, deviceClassLoader).convert(db)) {
                        return true;
                    }

                case VERSION_17:
                    dcoSpiPool17 = dcoSpiPool17 == null ? new ExternalizableDCOSpiPool17() : dcoSpiPool17;
                    dcoPropertySpiPool17 = dcoPropertySpiPool17 == null ? new ExternalizableDCOPropertySpiPool17() : dcoPropertySpiPool17;

                    LogInternal.infoStorage("Convert DB version 17 to version 18");
                    if (new Convert17To18(propertyManager, dcoSpiPool17, dcoPropertySpiPool17).convert(db)) {
                        return true;
                    }

                case VERSION_18:
                    dcoSpiPool17 = dcoSpiPool17 == null ? new ExternalizableDCOSpiPool17() : dcoSpiPool17;
                    // The version-19 SPI pool is created only at this step.
                    dcoSpiPool19 = new ExternalizableDCOSpiPool19();
                    dcoPropertySpiPool17 = dcoPropertySpiPool17 == null ? new ExternalizableDCOPropertySpiPool17()
                            : dcoPropertySpiPool17;
                    LogInternal.infoStorage("Convert DB version 18 to version 19");
                    if (new Convert18To19(propertyManager, dcoPropertySpiPool17, dcoSpiPool17, dcoSpiPool19).convert(db)) {
                        return true;
                    }

                case VERSION_19:
                    LogInternal.infoStorage("Convert DB version 19 to version 20");
                    if(new Convert19To20(dbManager, propertyManager).convert(db)) {
                        return true;
                    }
                
                case VERSION_20:
                    LogInternal.infoStorage("Convert DB version 20 to version 21");
                    if(new Convert20To21(propertyManager).convert(db)) {
                        return true;
                    }
                    break;
                default:
                    break;
                }

                // Runs after conversion for every readable version, including a DB that was just
                // initialised at version 21.
                if (synchronizeDB(propertyManager)) {
                    return true;
                }
            } finally {
                db.unlock();
            }
        }

        // The HDM DB is OK -> loading
        boolean hasErrorLoading = deviceStorage.loadDevices();
        if (!hasErrorLoading) {
            for (int s = storages.size(); s-- > 0;) {
                if (storages.get(s).load(deviceManager)) {
                    hasErrorLoading = true;
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Returns the stored version, or DB_ERROR. Examples: an empty DB gets 21 written at HDM and
     * returns 21, so no converter runs; a stored 15 returns 15; a stored 22 returns DB_ERROR. Any
     * exception while checking, reading or writing also returns DB_ERROR.
     */
    private int getDBVersion() {
        // Check the root
        String[] rootPath = { ROOT };
        boolean hasRoot = false;
        try {
            hasRoot = db.isPresent(rootPath);
        } catch (Throwable t) {
            LogInternal.errorStorage("The storage version cannot be read", t);
            return DB_ERROR;
        }

        if (!hasRoot) {
            // The storage is empty
            LogInternal.infoStorage("The storage is empty and Device Access will set version " + VERSION);

            try {
                db.setValue(rootPath, VERSION);
            } catch (Throwable t) {
                LogInternal.errorStorage("The storage version " + VERSION + " cannot be stored", t);
                return DB_ERROR;
            }

            return VERSION;
        } else {
            int version = 0;
            // Read the version number
            try {
                version = db.getIntValue(rootPath);
            } catch (Throwable t) {
                LogInternal.errorStorage("The storage version cannot be read. The storage will not be loaded", t);
                return DB_ERROR;
            }

            if (version == VERSION) {
                LogInternal.infoStorage("The storage version is the current version " + VERSION);
            } else if (version < VERSION) {
                LogInternal.infoStorage("The storage version is " + version + " but Device Access works with version " + VERSION);
            } else {
                LogInternal.errorStorage("The storage version is " + version + " but Device Access works with version " + VERSION
                        + ". The storage will not be loaded", null);
                return DB_ERROR;
            }

            return version;
        }
    }

    /**
     * Returns true on any read or write failure and false once the root list is consistent with
     * the current storages.
     */
    private boolean synchronizeDB(DAPropertyManager propertyManager) {
        // Read the storage roots
        // If the storage roots were not the same, will be constructed
        String[] pathStorage = { ROOT, INTERNAL, STORAGE };

        boolean hasStorage = false;
        try {
            hasStorage = db.isPresent(pathStorage);
        } catch (Throwable t) {
            LogInternal.errorStorage("The storage cannot be read and internal DB synchronization cannot be started", t);
            return true;
        }

        ExternalizableStorage extStorage = new ExternalizableStorage();

        // When no list is stored yet, nothing is deleted or created; only the current roots are
        // recorded below. The same happens when the stored list holds no roots.
        if (hasStorage) {
            try {
                db.getValue(pathStorage, extStorage);

                String[] storedRoots = extStorage.getRoots();
                if (storedRoots != null) {
                    // A copy in which each root still claimed by a storage is set to null; the
                    // entries left non-null belong to no current storage, and their data is
                    // deleted.
                    String[] removeRoots = storedRoots.clone();
                    ArrayList<Storage> newStorages = new ArrayList<Storage>(storages.size());

                    // Find out if the storage roots are the same
                    boolean isRootsSame = storedRoots.length == storages.size();
                    for (int s = storages.size(); s-- > 0;) {
                        Storage storage = storages.get(s);
                        int index = CommonUtility.indexOf(storedRoots, storage.getRoot());

                        if (index == -1) {
                            isRootsSame = false;
                            newStorages.add(storage);
                            continue;
                        }

                        removeRoots[index] = null;
                    }

                    // When both sets match, the method returns without deleting, creating or
                    // rewriting anything.
                    if (isRootsSame) {
                        return false;
                    }

                    removeOldStorageData(removeRoots);

                    createNewStorageData(newStorages, propertyManager);
                }
            } catch (Throwable t) {
                LogInternal.errorStorage("Internal storage synchronization error", t);
                return true;
            }
        }

        // Records the current roots, so the next load compares against this list.
        extStorage.setStorages(storages);
        try {
            db.setValue(pathStorage, extStorage, (byte) 20);
        } catch (Throwable t) {
            LogInternal.errorStorage("The internal storage synchronization finish with exception", t);
            return true;
        }

        return false;
    }

    /**
     * Null entries are roots still in use and are skipped; for every other entry the subtree
     * HDM/<root> is deleted. A single path array is reused, and only its second segment changes.
     */
    private void removeOldStorageData(String[] storedRoots) throws Throwable {
        // Remove the data of the storage roots that are no longer used
        String[] pathRoot = { ROOT, null };

        for (int s = storedRoots.length; s-- > 0;) {
            if (storedRoots[s] != null) {
                pathRoot[1] = storedRoots[s];

                db.delete(pathRoot);
                if (LogInternal.getDebugStorage()) {
                    LogInternal.debugStorage("Old storage data is removed: " + pathRoot[1]);
                }
            }
        }
    }

    /**
     * For each device UID listed under HDM/Internal/Devices, reads its internal record and its
     * record under HDM/HDM_SPI/Devices into maps keyed by UID, then passes both maps to each new
     * storage so it can fill its own root. With no devices it returns before any new storage is
     * called.
     */
    private void createNewStorageData(ArrayList<Storage> newStorages, DAPropertyManager propertyManager) throws Throwable {
        // Read HDM devices -> create Externalizable objects
        // Create HashMap<String, ExternalizableHomeDeviceSpi> to synchronize the DA HDM storages
        String[] pathDevices = { ROOT, INTERNAL, "Devices" };
        String[] initialUIDs = db.list(pathDevices, (byte) 2);

        int n = initialUIDs.length;
        if (n == 0) {
            return;
        }

        // Load DA HDM device data
        HashMap<String, ExternalizableDeviceInternal21> deviceInternals = new HashMap<String, ExternalizableDeviceInternal21>(n, 1f);
        HashMap<String, ExternalizableHomeDeviceSpi19> deviceSpiInternals = new HashMap<String, ExternalizableHomeDeviceSpi19>(n,
                1f);

        String[] pathDevice = { pathDevices[0], pathDevices[1], pathDevices[2], null };
        String[] pathDeviceSpi = { pathDevices[0], "HDM_SPI", "Devices", null };
        // One pool pair is shared by every device record read in this call.
        ExternalizableDCOSpiPool19 dcoSpiPool19 = new ExternalizableDCOSpiPool19();
        ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17 = new ExternalizableDCOPropertySpiPool17();

        for (int i = 0; i < n; i++) {
            pathDevice[3] = initialUIDs[i];
            pathDeviceSpi[3] = initialUIDs[i];

            // Fresh objects are created for each device, because each one is kept in the maps.
            ExternalizableDeviceInternal21 extDeviceInternal = new ExternalizableDeviceInternal21(propertyManager);
            ExternalizableHomeDeviceSpi19 externalizableHomeDeviceSpi19 = new ExternalizableHomeDeviceSpi19(propertyManager,
                    dcoSpiPool19, dcoPropertySpiPool17);

            // Get the internal and the HDM SPI device
            db.getValue(pathDevice, extDeviceInternal);
            db.getValue(pathDeviceSpi, externalizableHomeDeviceSpi19);

            deviceInternals.put(initialUIDs[i], extDeviceInternal);
            deviceSpiInternals.put(initialUIDs[i], externalizableHomeDeviceSpi19);
        }

        // Create the roots for the new stored data
        for (int s = newStorages.size(); s-- > 0;) {
            newStorages.get(s).synchronizeDB(deviceInternals, deviceSpiInternals);

            if (LogInternal.getDebugStorage()) {
                LogInternal.debugStorage("The storage '" + newStorages.get(s).getRoot() + "' is synchronized");
            }
        }

    }

}
