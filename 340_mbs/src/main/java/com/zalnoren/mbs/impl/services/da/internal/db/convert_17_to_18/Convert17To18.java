/*
 * Migrates the stored home-device records of the HDM SPI tree from version 17 to 18 and stamps the
 * database as version 18. convertDB drives the run: convertDevices reads each device under
 * HDM/HDM_SPI/Devices into a reusable version 17 object, convertDevice carries its fields into a
 * version 18 object, and the result is written under the inherited convertPath_5 array. Afterwards
 * the old Devices subtree is deleted and, when any device existed, the inherited convertPath_4
 * subtree is moved under HDM/HDM_SPI. The static and inherited path arrays are filled in slot by
 * slot during the run, so their contents depend on the order of these calls.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_17_to_18;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.DBUtil;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.HDMSpiUtility18;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertySpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi18;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal18;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Convert17To18 extends ConvertDB{
    private static final String HDM_SPI = "HDM_SPI";
    private static final String DEVICES = "Devices";
    private static final String[] PATH_HDM_SPI = new String[]{
        "HDM",
        HDM_SPI
    };
    private static final String[] PATH_HDM_SPI_DEVICES = new String[]{
        "HDM",
        HDM_SPI,
        DEVICES
    };
    /**
     * Template path whose last slot starts as null and is overwritten with each device's initial
     * UID in convertDevices, so after a run the array still holds the UID of the last device
     * processed.
     */
    private static final String[] PATH_HDM_SPI_DEVICE = new String[]{
        "HDM",
        HDM_SPI,
        DEVICES,
        null
    };
    /**
     * Collaborators handed to both the version 17 and the version 18 device objects created for
     * each conversion run.
     */
    private DAPropertyManager daPropertyManager;
    private ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17;
    private ExternalizableDCOSpiPool17 dcoSpiPool17;

    public Convert17To18(DAPropertyManager daPropertyManager, ExternalizableDCOSpiPool17 dcoSpiPool17, ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17) {
        this.daPropertyManager = daPropertyManager;
        this.dcoPropertySpiPool17 = dcoPropertySpiPool17;
        this.dcoSpiPool17 = dcoSpiPool17;
    }

    @Override
    protected void convertDB(DB db) throws IOException {
        // Devices must be converted before the delete below, because convertDevices reads them
        // from the same Devices path that is then removed.
        boolean hasDevices = convertDevices(db);
        db.delete(PATH_HDM_SPI_DEVICES);
        // With no devices, nothing was written under convertPath_5, so there is no subtree to move
        // and only the delete and the version stamp take effect.
        if (hasDevices){
            convertPath_4[2] = HDM_SPI;
            convertPath_4[3] = DEVICES;
            db.move(convertPath_4, PATH_HDM_SPI);
        }

        setDBVersion(db, 18);
    }

    private boolean convertDevices(DB db) throws IOException {
        // The child names listed under the Devices node are used as the devices' initial UIDs; an
        // empty result means there is nothing to convert, and the caller then skips the move.
        String[] initialUID = db.list(PATH_HDM_SPI_DEVICES, (byte) 2);
        int n = initialUID.length;
        if(n == 0){
            return false;
        }

        // One pair of objects is reused for all devices: getValue refills the version 17 object
        // and set overwrites every field of the version 18 object on each pass.
        ExternalizableHomeDeviceSpi17 extHomeDeviceSpi17 = new ExternalizableHomeDeviceSpi17(daPropertyManager, dcoSpiPool17, dcoPropertySpiPool17);
        ExternalizableHomeDeviceSpi18 extHomeDeviceSpi18 = new ExternalizableHomeDeviceSpi18(daPropertyManager, dcoSpiPool17, dcoPropertySpiPool17);
        convertPath_5[2] = HDM_SPI;
        convertPath_5[3] = DEVICES;
        for (int i = 0; i < n; i++) {
            // For UIDs a and b, the read path is HDM/HDM_SPI/Devices/a on the first pass and
            // HDM/HDM_SPI/Devices/b on the second, and convertPath_5 gets the same UID in slot 4.
            PATH_HDM_SPI_DEVICE[3] = initialUID[i];
            db.getValue(PATH_HDM_SPI_DEVICE, extHomeDeviceSpi17);
            convertDevice(extHomeDeviceSpi17, extHomeDeviceSpi18);
            convertPath_5[4] = initialUID[i];
            db.setValue(convertPath_5, extHomeDeviceSpi18, (byte) 20);
            DBUtil.copy(db, PATH_HDM_SPI_DEVICE, convertPath_5);  // don't change the order of operation
        }

        return true;
    }

    private static void convertDevice(ExternalizableHomeDeviceSpi17 extHomeDeviceSpi17, ExternalizableHomeDeviceSpi18 extHomeDeviceSpi18) {
        // Every field except the error status is passed to the version 18 object as the same
        // reference read from the version 17 object, unchanged.
        String spiUID = extHomeDeviceSpi17.getSpiUID();
        String adapterName = extHomeDeviceSpi17.getAdapterName();
        boolean isAddedByUser = extHomeDeviceSpi17.isAddedByUser();
        Long timestampAdded = extHomeDeviceSpi17.getTimestampAdded();
        String adapterVersion = extHomeDeviceSpi17.getAdapterVersion();
        String spiName = extHomeDeviceSpi17.getSpiName();
        String spiVendor = extHomeDeviceSpi17.getSpiVendor();
        String spiVersion = extHomeDeviceSpi17.getSpiVersion();
        String spiType = extHomeDeviceSpi17.getSpiType();
        DAPropertyArray<String> spiProperties = extHomeDeviceSpi17.getSpiProperties();
        StatusErrorInternal17 statusError17 = extHomeDeviceSpi17.getError();
        HashMap<String, Object> addingProperties = extHomeDeviceSpi17.getAddingProperties();
        String parentInitialUID = extHomeDeviceSpi17.getParentInitialUID();
        ArrayList<String> childInitialUIDs = extHomeDeviceSpi17.getChildInitialUIDs();
        ExternalizableDCOSpi17[] dcosSpi = extHomeDeviceSpi17.getDCO();
        Set<String> spiTags = extHomeDeviceSpi17.getSpiTags();
        DAPropertyArray<Object> spiAttributes = extHomeDeviceSpi17.getSpiAttributes();
        //factory method for converting from one version to another
        StatusErrorInternal18 statusError18 = HDMSpiUtility18.getErrorInternal(statusError17);

        // The argument order must match the parameter order of set, since many neighbouring
        // parameters share the type String and a swap would still compile.
        extHomeDeviceSpi18.set(spiUID, adapterName, isAddedByUser, timestampAdded, adapterVersion, spiName,
                spiVendor, spiVersion, spiType, spiProperties, statusError18, addingProperties, parentInitialUID,
                childInitialUIDs, dcosSpi, spiTags, spiAttributes);
    }
}
