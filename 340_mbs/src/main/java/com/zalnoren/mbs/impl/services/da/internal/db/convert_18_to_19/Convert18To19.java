/*
 * Upgrades the device database from version 18 to 19 by rewriting each record under
 * HDM/HDM_SPI/Devices so that its DCO entries take the version 19 type, while every other field is
 * carried over. convertDB drops the DeviceConfiguration node and then calls convertDevices.
 * convertDevices writes each converted record, plus the rest of its device node, under a separate
 * conversion path. convertDB then deletes the old Devices tree, moves the converted one into its
 * place and sets version 19 last.
 */
package com.zalnoren.mbs.impl.services.da.internal.db.convert_18_to_19;

import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyManager;
import com.zalnoren.mbs.impl.services.da.internal.db.ConvertDB;
import com.zalnoren.mbs.impl.services.da.internal.db.DBUtil;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOPropertySpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpi17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool17;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableDCOSpiPool19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi18;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.ExternalizableHomeDeviceSpi19;
import com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmspi.devices.StatusErrorInternal18;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class Convert18To19 extends ConvertDB {

  private static final String         HDM_SPI          = "HDM_SPI";
  private static final String         DEVICES         = "Devices";
  
  private static final String[] PATH_HDM_SPI = { "HDM", HDM_SPI };
  private static final String[] PATH_HDM_SPI_DEVICES = { "HDM", HDM_SPI, DEVICES };
  /**
   * The null slot receives a device UID before each read, and because the array is static it keeps
   * the last UID written to it.
   */
  private static final String[] PATH_HDM_SPI_DEVICE = { "HDM", HDM_SPI, DEVICES, null };
  
  private DAPropertyManager            daPropertyManager;
  private ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17;
  private ExternalizableDCOSpiPool17 dcoSpiPool17;
  private ExternalizableDCOSpiPool19 dcoSpiPool19;

  public Convert18To19(DAPropertyManager daPropertyManager, 
      ExternalizableDCOPropertySpiPool17 dcoPropertySpiPool17,
      ExternalizableDCOSpiPool17 dcoSpiPool17,
      ExternalizableDCOSpiPool19 dcoSpiPool19) {
    this.daPropertyManager = daPropertyManager;
    this.dcoPropertySpiPool17 = dcoPropertySpiPool17;
    this.dcoSpiPool17 = dcoSpiPool17;
    this.dcoSpiPool19 = dcoSpiPool19;
  }
  
  @Override
  protected void convertDB(DB db) throws IOException {
    // Delete the entire DeviceConfiguration node.
    db.delete(new String[] { hdmPath[0], "DeviceConfiguration" });
    
    // Conversion has to run before the delete below, because it reads the original records from
    // HDM/HDM_SPI/Devices; reversing the order would lose every device.
    boolean hasDevices = convertDevices(db);
    // Delete HDM/HDM_SPI/Devices tree.
    db.delete(PATH_HDM_SPI_DEVICES);
    if (hasDevices) {
      // Move the converted devices to HDM/HDM_SPI/Devices
      // (only if there are devices for conversion)
      convertPath_4[2] = HDM_SPI;
      convertPath_4[3] = DEVICES;
      db.move(convertPath_4, PATH_HDM_SPI);
    }
    // If an IOException is thrown earlier, this line is never reached, so the stored version stays
    // at 18.
    setDBVersion(db, 19);
  }

  /**
   * Returns false without creating any holders when Devices lists no UIDs. Otherwise it converts
   * every listed device and returns true, which tells convertDB that a converted tree exists to
   * move.
   */
  private boolean convertDevices(DB db) throws IOException {
    // Get the devices UIDs.
    String[] initialUID = db.list(PATH_HDM_SPI_DEVICES, (byte) 2);
    int n = initialUID.length;
    if (n == 0) {
      return false; // There are no devices to be converted.
    }
    
    // One pair of holders serves all devices: each pass refills the version 18 holder and
    // overwrites the version 19 holder.
    ExternalizableHomeDeviceSpi18 extHomeDeviceSpi18 = new ExternalizableHomeDeviceSpi18(daPropertyManager, dcoSpiPool17, dcoPropertySpiPool17);
    ExternalizableHomeDeviceSpi19 extHomeDeviceSpi19 = new ExternalizableHomeDeviceSpi19(daPropertyManager, dcoSpiPool19, dcoPropertySpiPool17);
    
    // Slots 2 and 3 name HDM_SPI and Devices, and slot 4 takes each UID, giving one converted
    // entry per original device.
    convertPath_5[2] = HDM_SPI;
    convertPath_5[3] = DEVICES;
    
    for (int i = 0; i < n; i++) {
      PATH_HDM_SPI_DEVICE[3] = initialUID[i];
      db.getValue(PATH_HDM_SPI_DEVICE, extHomeDeviceSpi18);

      // Conversion - START
      convertDevice(extHomeDeviceSpi18, extHomeDeviceSpi19);
      // Conversion - END

      // Store the converted value under the conversion path.
      convertPath_5[4] = initialUID[i];
      
      db.setValue(convertPath_5, extHomeDeviceSpi19, (byte) 20);
      
      // Copy the rest of the device node to the conversion path.
      DBUtil.copy(db, PATH_HDM_SPI_DEVICE, convertPath_5);
    }
    return true;
  }

  /**
   * Hands every field from the version 18 holder to the version 19 holder in the same order,
   * transforming only the DCO array. The error status, property arrays, maps and lists are passed
   * on exactly as the getters return them.
   */
  private void convertDevice(ExternalizableHomeDeviceSpi18 extHomeDeviceSpi18, ExternalizableHomeDeviceSpi19 extHomeDeviceSpi19) {
    String spiUID = extHomeDeviceSpi18.getSpiUID();
    String adapterName = extHomeDeviceSpi18.getAdapterName();
    boolean isAddedByUser = extHomeDeviceSpi18.isAddedByUser();
    Long timestampAdded =  extHomeDeviceSpi18.getTimestampAdded();
    String adapterVersion = extHomeDeviceSpi18.getAdapterVersion();
    String spiName = extHomeDeviceSpi18.getSpiName();
    String spiVendor = extHomeDeviceSpi18.getSpiVendor();
    String spiVersion = extHomeDeviceSpi18.getSpiVersion();
    String spiType = extHomeDeviceSpi18.getSpiType();
    DAPropertyArray<String> spiProperties = extHomeDeviceSpi18.getSpiProperties();
    StatusErrorInternal18 statusError18 = extHomeDeviceSpi18.getError();
    HashMap<String, Object> addingProperties = extHomeDeviceSpi18.getAddingProperties();
    String parentInitialUID = extHomeDeviceSpi18.getParentInitialUID();
    ArrayList<String> childInitialUIDs = extHomeDeviceSpi18.getChildInitialUIDs();
    ExternalizableDCOSpi17[] dcosSpi17 = extHomeDeviceSpi18.getDCO();
    Set<String> spiTags = extHomeDeviceSpi18.getSpiTags();
    DAPropertyArray<Object> spiAttributes = extHomeDeviceSpi18.getSpiAttributes();
 
    ExternalizableDCOSpi19[] dcosSpi19 = convertDCOsSpi(dcosSpi17);

    extHomeDeviceSpi19.set(spiUID, adapterName, isAddedByUser, timestampAdded, adapterVersion, spiName, spiVendor, spiVersion, 
        spiType, spiProperties, statusError18, addingProperties, parentInitialUID, childInitialUIDs, dcosSpi19, spiTags, spiAttributes);
  }

  /**
   * A null array stays null and an empty one yields an empty array. Otherwise each version 17 DCO
   * becomes a pooled version 19 DCO at the same index, filled from its twelve values; three DCOs,
   * for example, take three objects from dcoSpiPool19.
   */
  private ExternalizableDCOSpi19[] convertDCOsSpi(ExternalizableDCOSpi17[] dcosSpi17) {
    if (dcosSpi17 == null) {
      return null;
    }
    
    int size = dcosSpi17.length;
    ExternalizableDCOSpi19[] dcosSpi19 = new ExternalizableDCOSpi19[size];
    for (int i = 0; i < size; i++) {
      dcosSpi19[i] = dcoSpiPool19.get();
      dcosSpi19[i].set(dcosSpi17[i].getDeviceClass(), dcosSpi17[i].getType(), dcosSpi17[i].getPropertyNames(), 
          dcosSpi17[i].getOperationNames(), dcosSpi17[i].getProperties(), dcosSpi17[i].getOperations(), 
          dcosSpi17[i].getMappingDCOSpiData(), dcosSpi17[i].getUID(), dcosSpi17[i].getName(), 
          dcosSpi17[i].getTags(), dcosSpi17[i].getAttributes(), dcosSpi17[i].isImplementFI());
    }

    return dcosSpi19;
  }
}
