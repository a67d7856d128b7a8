/*
 * Registers as an OSGi component that tells the BLE device-access layer which two GATT service
 * UUIDs and three functional-item classes it handles, and builds the item objects for a device.
 * createDeviceClassObjects builds one of three kinds of item: a device item (only when no service
 * is given), a user-page item or a bulk-data-transfer item. Each item is kept in a per-address
 * map, and the user-page and bulk-data items of one address are linked by whichever of them is
 * created second. The package-private callbacks route incoming events by device address to the
 * mapped items and drop events for addresses that have no item. The injected history and helper
 * references are handed to each new bulk-data item.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.tdl;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.BulkDataTransfer;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl.UserpageService;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device class provider
 * 
 */
@Component(service = BleDeviceClassProvider.class, property = "service.pid=" + TDLItemsProvider.LOG_PID, configurationPid = TDLItemsProvider.LOG_PID)
public class TDLItemsProvider implements BleDeviceClassProvider {
  /**
   * Serves as the logger name and, through the annotation, as the component's service.pid and
   * configuration PID.
   */
  final static String LOG_PID = "mbs.bluetooth.le.da.items.provider.bcds.tdl";
  public final static Logger LOG = LoggerFactory.getLogger(LOG_PID);

  /**
   * Filled in the constructor and returned as this same instance by both getSupportedBleServices
   * variants, not as a copy.
   */
  final Set<String> services = new HashSet<>();
  final Set<Class<? extends FunctionalItem>> items = new HashSet<>();
  /**
   * Left empty here; returned as a shared instance by getSupportedDeviceClasses for devices
   * advertising neither UUID.
   */
  final Set<Class<? extends FunctionalItem>> emptySet = new HashSet<>();
  /**
   * The three maps are keyed by the device address string; creating a new item for an address
   * replaces the earlier entry.
   */
  private Map<String, UserpageServiceImpl> diUserpageService = new HashMap<>();
  private Map<String, BulkDataTransferImpl> diBulkDataTransfer = new HashMap<>();
  /**
   * Entries are only added here, so after a state 1 change deviceStatusChanged still reaches the
   * device item.
   */
  private Map<String, BleDeviceDcImpl> diBleDeviceDc = new HashMap<>();
  private HistoryAdmin history;
  private FunctionalItemHelper fiHelper;

  public TDLItemsProvider() {
    services.add("5D5B1447-F938-4E72-BA34-624F902FA84F");
    services.add("F242E492-88B7-462E-8889-E55716A49AFB");

    items.add(BleDevice.class);
    items.add(BulkDataTransfer.class);
    items.add(UserpageService.class);
  }

  @Override
  public String getProviderId() {
    return "BCDS.TDL";
  }

  @Override
  public Set<String> getSupportedBleServices() {
    return services;
  }

  /**
   * Matches when the device advertises either UUID, compared case-insensitively by containsUUID;
   * otherwise returns a fresh empty set on each call.
   */
  @Override
  public Set<String> getSupportedBleServices(BluetoothLEDevice bleDevice) {
    if (isTDLDevice(bleDevice)) {
      return services;
    } else {
      return new HashSet<>();
    }
  }

  @Override
  public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
    return items;
  }

  /**
   * Applies the same two-UUID test as isTDLDevice, but a non-matching device gets the shared
   * emptySet instead of a new set.
   */
  @Override
  public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses(BluetoothLEDevice bleDevice) {
    String[] uuids = bleDevice.getUuids();

    if (!containsUUID(uuids, "5D5B1447-F938-4E72-BA34-624F902FA84F")
        && !containsUUID(uuids, "F242E492-88B7-462E-8889-E55716A49AFB")) {

      return emptySet;
    }

    return items;
  }

  /**
   * Returns zero or one item. A device item needs a null service, the BleDevice class and the
   * first UUID. For the two service cases only the runtime type of bleService matters, and dcClass
   * is not checked. Any other combination yields an empty array.
   */
  @Override
  public BleDcSpi[] createDeviceClassObjects(BluetoothLEDevice bleDevice, GattService bleService, Class<? extends FunctionalItem> dcClass)
      throws IllegalArgumentException {

    List<BleDcSpi> dcos = new LinkedList<>();
    String[] uuids = bleDevice.getUuids();

    // Classes are compared by name, so a same-named class from another class loader also matches;
    // dcClass is only dereferenced when bleService is null.
    if ((bleService == null) && BleDevice.class.getName().equals(dcClass.getName())
        && containsUUID(uuids, "5D5B1447-F938-4E72-BA34-624F902FA84F")) {

      BleDeviceDcImpl bleDeviceDc = new BleDeviceDcImpl();
      diBleDeviceDc.put(bleDevice.getAddress(), bleDeviceDc);
      dcos.add(bleDeviceDc);
    } else if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService) {
      com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService servUserpage;
      servUserpage = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.UserpageService) bleService;

      String address = bleDevice.getAddress();
      UserpageServiceImpl userpage = new UserpageServiceImpl(servUserpage);
      diUserpageService.put(address, userpage);
      // Linking is symmetric with the bulk-data branch. In either creation order the bulk-data
      // item ends up holding the user-page item.
      BulkDataTransferImpl bdt = diBulkDataTransfer.get(address);

      if (bdt != null) {
        bdt.setUserpageService(userpage);
      }

      dcos.add(userpage);
      // A failure to enable notifications is only logged, so the item is still returned.
      setNotificationEnabled(servUserpage.getStatusInformationCharacteristic());
    } else if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer) {
      com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer servBulkTransfer = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service.BulkDataTransfer) bleService;

      String address = bleDevice.getAddress();
      BulkDataTransferImpl bdt = new BulkDataTransferImpl(address, servBulkTransfer, history, fiHelper);
      diBulkDataTransfer.put(address, bdt);
      dcos.add(bdt);

      UserpageServiceImpl userpage = diUserpageService.get(address);

      if (userpage != null) {
        bdt.setUserpageService(userpage);
      }

      setNotificationEnabled(servBulkTransfer.getBdtControlCharacteristic());
      setNotificationEnabled(servBulkTransfer.getBdtStatusCharacteristic());
      setNotificationEnabled(servBulkTransfer.getBdtDataCharacteristic());
    }

    LOG.debug("Created DC SPIs for {} / {} : {}", bleService, dcClass, dcos);

    // Yields an empty array when none of the three branches matched.
    return dcos.toArray(new BleDcSpi[dcos.size()]);
  }

  private boolean isTDLDevice(BluetoothLEDevice bleDevice) {
    String[] uuids = bleDevice.getUuids();
    return containsUUID(uuids, "5D5B1447-F938-4E72-BA34-624F902FA84F") || containsUUID(uuids, "F242E492-88B7-462E-8889-E55716A49AFB");
  }

  /**
   * The device address selects the user-page item; the status byte is discarded when none exists
   * for that address.
   */
  void statusInformation(String deviceAddress, byte status) {

    UserpageServiceImpl userpage = diUserpageService.get(deviceAddress);

    if (userpage != null) {
      userpage.statusInformation(status);
    }
  }

  /**
   * Passes the raw record to the bulk-data item of that address, or drops it when there is none.
   */
  void bulkDataRecord(String deviceAddress, byte[] bulkRecord) {

    BulkDataTransferImpl bdt = diBulkDataTransfer.get(deviceAddress);

    if (bdt != null) {
      bdt.bulkDataRecord(bulkRecord);
    }
  }

  /**
   * Same lookup as bulkDataRecord, forwarding only the status value.
   */
  void bulkDataStatusChanged(String deviceAddress, int status) {

    BulkDataTransferImpl bdt = diBulkDataTransfer.get(deviceAddress);

    if (bdt != null) {
      bdt.bulkDataStatusChanged(status);
    }
  }

  void deviceStatusChanged(String deviceAddress, int state) {
    // on state 1 drop the cached service items of this device
    if (1 == state) {
      diBulkDataTransfer.remove(deviceAddress);
      diUserpageService.remove(deviceAddress);
    }

    // The device item is told about every state, including 1 after the service maps are cleared,
    // so a later creation for that address starts with new, unlinked service items.
    BleDeviceDcImpl bleDeviceDc = diBleDeviceDc.get(deviceAddress);
    if (bleDeviceDc != null) {
      bleDeviceDc.connectedStateChanged(state);
    }
  }

  /**
   * The unset methods only null the fields; bulk-data items already created keep the reference
   * they were given.
   */
  @Reference
  public void setHistoryAdmin(HistoryAdmin history) {
    this.history = history;
  }

  public void unsetHistoryAdmin() {
    this.history = null;
  }

  @Reference
  public void setFunctionalItemHelper(FunctionalItemHelper helper) {
    this.fiHelper = helper;
  }

  public void unsetFunctionalItemHelper() {
    this.fiHelper = null;
  }

  /**
   * Matching ignores case, and a null or empty array is false. A null element matches only a null
   * uuid. Example: {"abc", null} returns true for "ABC" at the first element, true for null at the
   * second, and false for "abd".
   */
  public static boolean containsUUID(String[] uuids, String uuid) {
    if ((uuids == null) || (uuids.length == 0)) {
      return false;
    }

    for (String element : uuids) {
      if (element == null) {
        if (uuid == null) {
          return true;
        }
      } else if (element.equalsIgnoreCase(uuid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null or already-notifying characteristic is skipped. A GattException is logged with the
   * characteristic and service names and not rethrown, so item creation goes on.
   */
  private static void setNotificationEnabled(GattCharacteristic characteristic) {
    if ((characteristic != null) && (!characteristic.isNotificationEnabled())) {
      try {
        characteristic.setNotificationEnabled(true);
      }
      catch (GattException e) {
        LOG.error("Cannot enable notifications for characteristic [" + characteristic.getAssignedName() + "] in [" + characteristic.getService().getAssignedName() + "] service.", e);
      }
    }
  }
}
