package com.zalnoren.mbs.impl.services.da.internal.db.convert_10_to_11;

import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDCOPropertyPool9;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice10;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices.ExternalizableDevice11;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.HDMPropertyManager9;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;

/**
 * Conversition of the DB from version 10 to version 11. This conversion
 * converts the type of the saved device objects from "ExternalizableDevice10"
 * to "ExternalizableDevice11" and saves the timestamp of the last access to
 * each device in a separate "LastAccessed" value.
 * <p>
 * Note that the "HDM.Devices" list is deleted and replaced by the converted
 * devices.
 */
public class Convert10To11 extends ConvertDB {

    /** The name of the list of devices. */
    private static final String DEVICES = "Devices";

    /** The name of the list with the timestamp of last access to the device. */
    private static final String LAST_ACCESSED = "LastAccessed";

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

    /** The property manager. */
    private HDMPropertyManager9 propertyManager;

    /** The DCO object pool. */
    private ExternalizableDCOPool9 dcoPool;

    /** The DCOProperty object pool. */
    private ExternalizableDCOPropertyPool9 dcoPropertyPool;

    /**
     * Constructs Conversition from DB version 10 to DB version 11.
     * 
     * @param propertyManager
     *            the property manager
     * @param dcoPool
     *            the DCO object pool
     * @param dcoPropertyPool
     *            the DCOProperty object pool
     */
    public Convert10To11(HDMPropertyManager9 propertyManager,
            ExternalizableDCOPool9 dcoPool,
            ExternalizableDCOPropertyPool9 dcoPropertyPool) {
        this.propertyManager = propertyManager;
        this.dcoPool = dcoPool;
        this.dcoPropertyPool = dcoPropertyPool;
    }

    /**
     * Converted devices are first written under a separate path built from convertPath_3/4/5 and
     * only moved over "HDM.Devices" after the old list has been deleted, so the old data is never
     * read and overwritten in the same list.
     */
    @Override
    protected void convertDB(DB db) throws IOException {
        // Conversion must finish before the delete below, because it reads every device from the
        // list that is about to be removed.
        boolean hasDevices = convertDevices(db);
        db.delete(PATH_DEVICES);
        // With no devices nothing was written to the temporary path, so there is nothing to move
        // and "HDM.Devices" stays absent after the delete.
        if (hasDevices) {
            convertPath_3[2] = DEVICES;
            db.move(convertPath_3, PATH_ROOT);
        }
        setDBVersion(db, 11);
    }

    /**
     * Converts device objects from version "ExternalizableDevice10" to version
     * "ExternalizableDevice11".
     * 
     * @param db
     *            the DB in which the conversition is performed
     * @return <tt>true</tt> if there have been devices saved in the DB,
     *         <tt>false</tt> otherwise
     * @exception IOException
     *                if an I/O error occurs
     */
    private boolean convertDevices(DB db) throws IOException {
        // The same two objects and path arrays are reused for every device, so each pass fully
        // replaces the previous values; n is 0 for an empty list and the loop is then skipped.
        String[] uid = db.list(PATH_DEVICES, (byte) 2);
        int n = uid.length;
        ExternalizableDevice10 extDevice10 = new ExternalizableDevice10(
                propertyManager, dcoPool, dcoPropertyPool);
        ExternalizableDevice11 extDevice11 = new ExternalizableDevice11(
                propertyManager, dcoPool, dcoPropertyPool);
        // Index 2 of the write paths is fixed once here, while index 3 is set per device in the
        // loop; convertPath_5 writes a separate "LastAccessed" entry at index 4 under the same
        // device.
        convertPath_4[2] = DEVICES;
        convertPath_5[2] = DEVICES;
        convertPath_5[4] = LAST_ACCESSED;
        for (int i = 0; i < n; i++) {
            // PATH_DEVICE is a shared static array, so this write changes it for every later user
            // of the class and makes the method non-reentrant.
            PATH_DEVICE[2] = uid[i];
            db.getValue(PATH_DEVICE, extDevice10);
            convert(extDevice10, extDevice11);
            convertPath_4[3] = uid[i];
            convertPath_5[3] = uid[i];
            db.setValue(convertPath_4, extDevice11, (byte) 20);
            // The timestamp is read from the version 10 object because convert does not pass it on
            // to the version 11 object, so this is the only place it is kept.
            db.setValue(convertPath_5, extDevice10.getTimestampLastAccessed());
        }
        return n > 0;
    }

    /**
     * Transfers all properties from "ExternalizableDevice10" to
     * "ExternalizableDevice11".
     * 
     * @param device10
     *            the object in DB version 10 format
     * @param device11
     *            the object in DB version 11 format
     */
    private static void convert(ExternalizableDevice10 device10,
            ExternalizableDevice11 device11) {
        // Every field except the last access timestamp is copied; the DCO array is handed over as
        // returned, with the same pool objects.
        device11.set(device10.getInitialUID(), device10.getAdapterName(),
                device10.isAddedByUser(), device10.getTimestampAdded(),
                device10.getUserName(), device10.getSpiName(),
                device10.getUserVendor(), device10.getSpiVendor(),
                device10.getUserVersion(), device10.getSpiVersion(),
                device10.getUserType(), device10.getSpiType(),
                device10.getUserProperties(), device10.getSpiProperties(),
                device10.getAddingProperties(), device10.getParentInitialUID(),
                device10.getChildInitialUIDs(), device10
                        .getConfigurationGroup(), device10.getDCO());
    }
}
