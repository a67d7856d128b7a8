package com.zalnoren.mbs.impl.services.da.internal.db.convert_13_to_14;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ExternalizableHomeDeviceConfiguration14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.configs.ExternalizableHomeDeviceConfiguration9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCO14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCO9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOProperty14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOProperty9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice11;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice14;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Conversition of the DB from version 13 to version 14. This conversion
 * changes the type of the devices saved in the list "HDM.Devices" from
 * "ExternalizableDevice11" to "ExternalizableDevice14". It also changes the
 * type of the device configurations saved in the list "HDM.Configuration"
 * (including the "Fail" and "Invalid" sub-lists) from
 * "ExternalizableHomeDeviceConfiguration9" to
 * "ExternalizableHomeDeviceConfiguration14".
 * <p>
 * Note that the "Configuration" and "Devices" lists are deleted and replaced
 * by the converted objects.
 */
public class Convert13To14 extends ConvertDB {

    /** The name of the list of devices. */
    private static final String DEVICES = "Devices";

    /** The name of the list of devices which configurations are saved. */
    private static final String CONFIGURATION = "Configuration";

    /** The name of the list of devices which configurations have failed. */
    private static final String FAIL = "Fail";

    /**
     * The name of the list of devices which configurations have invalid
     * properties.
     */
    private static final String INVALID = "Invalid";

    /** The path to the root element. */
    private static final String[] PATH_ROOT = {
            "HDM"
            };

    /** The path to the list of devices. */
    private static final String[] PATH_DEVICES = {
            "HDM", DEVICES
            };

    /** The path to a single device. */
    private static final String[] PATH_DEVICE = {
            "HDM", DEVICES, null
            };

    /** The path to the list of device configurations. */
    private static final String[] PATH_CONFIGS = {
            "HDM", CONFIGURATION
            };

    /** The path to a device configuration. */
    private static final String[] PATH_CONFIG = {
            "HDM", CONFIGURATION, null
            };

    /** The path to the list of devices which configurations have failed. */
    private static final String[] PATH_FAIL_CONFIGS = {
            "HDM", CONFIGURATION, FAIL, DEVICES
            };

    /** The path to a failed device configuration. */
    private static final String[] PATH_FAIL_CONFIG = {
            "HDM", CONFIGURATION, FAIL, DEVICES, null
            };

    /**
     * The path to the list of devices which configurations have invalid
     * properties.
     */
    private static final String[] PATH_INVALID_CONFIGS = {
            "HDM", CONFIGURATION, INVALID, DEVICES
            };

    /**
     * The path to a device configuration which configuration has invalid
     * properties.
     */
    private static final String[] PATH_INVALID_CONFIG = {
            "HDM", CONFIGURATION, INVALID, DEVICES, null
            };

    /** The property manager. */
    private HDMPropertyManager9 propertyManager;

    /** The DCO object pool in version 9. */
    private ExternalizableDCOPool9 dcoPool9;

    /** The DCO object pool in version 14. */
    private ExternalizableDCOPool14 dcoPool14;

    /** The DCOProperty object pool in version 9. */
    private ExternalizableDCOPropertyPool9 dcoPropertyPool9;

    /** The DCOProperty object pool in version 14. */
    private ExternalizableDCOPropertyPool14 dcoPropertyPool14;

    /**
     * Constructs Conversition from DB version 13 to DB version 14.
     * 
     * @param propertyManager
     *            the property manager
     * @param dcoPool9
     *            the DCO object pool in version 9
     * @param dcoPropertyPool9
     *            the DCOProperty object pool in version 9
     * @param dcoPool14
     *            the DCO object pool in version 14
     * @param dcoPropertyPool14
     *            the DCOProperty object pool in version 14
     */
    public Convert13To14(HDMPropertyManager9 propertyManager,
            ExternalizableDCOPool9 dcoPool9,
            ExternalizableDCOPropertyPool9 dcoPropertyPool9,
            ExternalizableDCOPool14 dcoPool14,
            ExternalizableDCOPropertyPool14 dcoPropertyPool14) {
        this.propertyManager = propertyManager;
        this.dcoPool9 = dcoPool9;
        this.dcoPool14 = dcoPool14;
        this.dcoPropertyPool9 = dcoPropertyPool9;
        this.dcoPropertyPool14 = dcoPropertyPool14;
    }

    @Override
    protected void convertDB(DB db) throws IOException {
        // Both conversions must finish before either old list is deleted, since the configuration
        // lists are read from "HDM.Configuration" below.
        boolean hasDevices = convertDevices(db);
        boolean hasConfigurations = convertConfigurations(db);
        // The move for devices completes before convertPath_3[2] is reused for the configuration
        // move, since the array is shared.
        db.delete(PATH_DEVICES);
        if (hasDevices) {
            convertPath_3[2] = DEVICES;
            db.move(convertPath_3, PATH_ROOT);
        }
        db.delete(PATH_CONFIGS);
        if (hasConfigurations) {
            convertPath_3[2] = CONFIGURATION;
            db.move(convertPath_3, PATH_ROOT);
        }
        setDBVersion(db, 14);
    }

    /**
     * Converts all device objects from version "ExternalizableDevice11" to
     * version "ExternalizableDevice14".
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @return <tt>true</tt> if the DB contains devices, <tt>false</tt>
     *         otherwise
     * @exception IOException
     *                if an I/O error occurs
     */
    private boolean convertDevices(DB db) throws IOException {
        // One version 11 and one version 14 object are reused for all devices; device11 reads
        // through the version 9 pools and device14 writes through the version 14 pools.
        String[] uid = db.list(PATH_DEVICES, (byte) 2);
        int n = uid.length;
        ExternalizableDevice11 extDevice11 = new ExternalizableDevice11(
                propertyManager, dcoPool9, dcoPropertyPool9);
        ExternalizableDevice14 extDevice14 = new ExternalizableDevice14(
                propertyManager, dcoPool14, dcoPropertyPool14);
        convertPath_4[2] = DEVICES;
        for (int i = 0; i < n; i++) {
            PATH_DEVICE[2] = uid[i];
            db.getValue(PATH_DEVICE, extDevice11);
            convertDevice(extDevice11, extDevice14);
            convertPath_4[3] = uid[i];
            db.setValue(convertPath_4, extDevice14, (byte) 20);
        }
        return n > 0;
    }

    /**
     * Converts a single devices.
     * 
     * @param device11
     *            the device to be converted
     * @param device14
     *            the device in version 14
     */
    private void convertDevice(ExternalizableDevice11 device11,
            ExternalizableDevice14 device14) {
        // The DCO array must be rebuilt as version 14 objects, because a version 11 array cannot
        // be stored in the version 14 device.
        ExternalizableDCO9[] dco9 = device11.getDCO();
        ExternalizableDCO14[] dco14 = convertDCO(dco9);
        device14.set(device11.getInitialUID(), device11.getAdapterName(),
                device11.isAddedByUser(), device11.getTimestampAdded(),
                device11.getUserName(), device11.getSpiName(), device11
                        .getUserVendor(), device11.getSpiVendor(), device11
                        .getUserVersion(), device11.getSpiVersion(), device11
                        .getUserType(), device11.getSpiType(), device11
                        .getUserProperties(), device11.getSpiProperties(),
                device11.getAddingProperties(), device11.getParentInitialUID(),
                device11.getChildInitialUIDs(), device11
                        .getConfigurationGroup(), dco14);
    }

    /**
     * Converts all DCO objects which are going to be saved in the DB.
     * 
     * @param dco9
     *            the DCO objects in version 9
     * @return the DCO objects in version 14
     */
    private ExternalizableDCO14[] convertDCO(ExternalizableDCO9[] dco9) {
        // A device with no DCO array keeps null rather than an empty array.
        if (dco9 == null) {
            return null;
        }
        ExternalizableDCO14[] dco14 = new ExternalizableDCO14[dco9.length];
        for (int i = 0; i < dco9.length; i++) {
            HashMap properties9 = dco9[i].getProperties();
            HashMap properties14 = convertDCOProperty(properties9);
            // Each DCO is taken from the version 14 pool instead of being created with new.
            dco14[i] = dcoPool14.get();
            dco14[i].set(dco9[i].getDeviceClass(), dco9[i].getType(), dco9[i]
                    .getPropertyNames(), dco9[i].getOperationNames(),
                    properties14, dco9[i].getOperations());
        }
        return dco14;
    }

    /**
     * Converts all properties of the objects which are going to be saved in the
     * DB.
     * 
     * @param properties9
     *            the DCOProperty objects in version 9
     * @return the DCOProperty objects in version 14
     */
    private HashMap convertDCOProperty(HashMap properties9) {
        if (properties9 == null) {
            return null;
        }
        // A load factor of 1 and a capacity equal to the old size mean, for example, that 8
        // entries fit without a rehash.
        HashMap properties14 = new HashMap(properties9.size(), 1f);
        for (Iterator it = properties9.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ExternalizableDCOProperty9 dcoProperty9 = (ExternalizableDCOProperty9) entry
                    .getValue();
            ExternalizableDCOProperty14 dcoProperty14 = dcoPropertyPool14
                    .get();
            // Only type, metadata and the two polling intervals are copied; keys are kept, so
            // property names stay the same.
            dcoProperty14.set(dcoProperty9.getType(), dcoProperty9
                    .getMetaData(), dcoProperty9.getSpiPollingInterval(),
                    dcoProperty9.getUserPollingInterval());
            properties14.put(entry.getKey(), dcoProperty14);
        }
        return properties14;
    }

    /**
     * Converts all device configurations from version
     * "ExternalizableHomeDeviceConfiguration9" to version
     * "ExternalizableHomeDeviceConfiguration14".
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @return <tt>true</tt> if the DB contains configurations, <tt>false</tt>
     *         otherwise
     * @exception IOException
     *                if an I/O error occurs
     */
    private static boolean convertConfigurations(DB db) throws IOException {
        // The "Fail" and "Invalid" names in this list are sub-lists, not device UIDs, and are
        // handled by their own methods below.
        String[] uid = db.list(PATH_CONFIGS, (byte) 2);
        int n = uid.length;
        if (n == 0) {
            return false;
        }
        convertPath_4[2] = CONFIGURATION;
        // One version 9 and one version 14 object are reused for every entry; each
        // setConfiguration call replaces the previous configuration.
        ExternalizableHomeDeviceConfiguration9 config9 = new ExternalizableHomeDeviceConfiguration9();
        ExternalizableHomeDeviceConfiguration14 config14 = new ExternalizableHomeDeviceConfiguration14();
        boolean hasConfiguration = false;
        for (int i = 0; i < n; i++) {
            // configuration of failed devices?
            if (uid[i].equals(FAIL)) {
                // The non-short-circuit | makes the fail conversion run even when hasConfiguration
                // is already true; || would skip it and lose those entries at the delete.
                hasConfiguration = hasConfiguration
                        | convertFailConfigurations(db, config9, config14);
                continue;
            }
            // configurations with invalid properties?
            if (uid[i].equals(INVALID)) {
                hasConfiguration = hasConfiguration
                        | convertInvalidConfigurations(db, config9, config14);
                continue;
            }
            // a configuration of a valid device
            PATH_CONFIG[2] = uid[i];
            db.getValue(PATH_CONFIG, config9);
            config14.setConfiguration(config9.getConfiguration());
            convertPath_4[3] = uid[i];
            db.setValue(convertPath_4, config14, (byte) 20);
            // Any valid device entry is enough for the converted list to need moving back.
            hasConfiguration = true;
        }
        return hasConfiguration;
    }

    /**
     * Converts the device configurations for all devices whose configuration
     * failed.
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @param config9
     *            the device configuration in version 9
     * @param config14
     *            the device configuration in version 14
     * @return <tt>true</tt> if the DB contains configurations, <tt>false</tt>
     *         otherwise
     * @exception IOException
     *                if an I/O error occurs
     */
    private static boolean convertFailConfigurations(DB db,
            ExternalizableHomeDeviceConfiguration9 config9,
            ExternalizableHomeDeviceConfiguration14 config14)
            throws IOException {
        // An empty "Fail" list writes nothing and returns false, so it alone does not cause a
        // move.
        String[] uid = db.list(PATH_FAIL_CONFIGS, (byte) 2);
        int n = uid.length;
        if (n == 0) {
            return false;
        }
        // convertPath_6 carries a deeper path than convertPath_4, so the sub-list entries keep
        // their "Configuration/Fail/Devices" nesting under the temporary root.
        convertPath_6[2] = CONFIGURATION;
        convertPath_6[3] = FAIL;
        convertPath_6[4] = DEVICES;
        for (int i = 0; i < n; i++) {
            PATH_FAIL_CONFIG[4] = uid[i];
            db.getValue(PATH_FAIL_CONFIG, config9);
            config14.setConfiguration(config9.getConfiguration());
            convertPath_6[5] = uid[i];
            db.setValue(convertPath_6, config14, (byte) 20);
        }
        return true;
    }

    /**
     * Converts the device configurations for all devices with invalid
     * properties.
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @param config9
     *            the device configuration in version 9
     * @param config14
     *            the device configuration in version 14
     * @return <tt>true</tt> if the DB contains configurations, <tt>false</tt>
     *         otherwise
     * @exception IOException
     *                if an I/O error occurs
     */
    private static boolean convertInvalidConfigurations(DB db,
            ExternalizableHomeDeviceConfiguration9 config9,
            ExternalizableHomeDeviceConfiguration14 config14)
            throws IOException {
        // This mirrors the fail conversion, but writes under "Invalid"; indexes 2 to 4 of
        // convertPath_6 are reset because the fail conversion may have left "Fail" there.
        String[] uid = db.list(PATH_INVALID_CONFIGS, (byte) 2);
        int n = uid.length;
        if (n == 0) {
            return false;
        }
        convertPath_6[2] = CONFIGURATION;
        convertPath_6[3] = INVALID;
        convertPath_6[4] = DEVICES;
        for (int i = 0; i < n; i++) {
            PATH_INVALID_CONFIG[4] = uid[i];
            db.getValue(PATH_INVALID_CONFIG, config9);
            config14.setConfiguration(config9.getConfiguration());
            convertPath_6[5] = uid[i];
            db.setValue(convertPath_6, config14, (byte) 20);
        }
        return true;
    }
}
