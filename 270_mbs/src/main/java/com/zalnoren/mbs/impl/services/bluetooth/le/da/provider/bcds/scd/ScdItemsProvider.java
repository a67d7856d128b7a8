/*
 * Decides from its advertised UUIDs whether a Bluetooth LE device is an SCD device, and builds the
 * item implementations for it. getSupportedBleServices and getSupportedDeviceClasses report which
 * services and item classes apply. createDeviceClassObjects then builds one implementation per
 * GATT service, or one for the device item when no service is given, and stores it in a map keyed
 * by device address. Later, steResult and bulkDataRecord route incoming byte arrays to the
 * implementation stored for that address. deviceStatusChanged forwards connection state to the
 * device item and drops the service implementations when the state is 1.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.provider.bcds.scd;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDcSpi;
import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.bluetooth.le.da.items.BleDevice;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.BulkDataTransfer;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.ScdSettings;
import com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd.ShortTermExperiment;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mbs.services.history.HistoryAdmin;
import com.zalnoren.util.timer.Timer;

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
 * The ScdItemsProvider is BleDeviceClassProvider that detects BCDS SCD device instances and creates functional items that represent the SCD device services.
 */
@Component(service = BleDeviceClassProvider.class,
        configurationPid = ScdItemsProvider.LOG_PID,
        property = { "service.pid=" + ScdItemsProvider.LOG_PID })
public class ScdItemsProvider implements BleDeviceClassProvider {

    static final String LOG_PID = "mbs.bluetooth.le.da.items.provider.bcds.scd";
    public static final Logger LOG = LoggerFactory.getLogger(LOG_PID);
    // A device counts as SCD if its UUID list holds either entry, compared case-insensitively by
    // containsUUID.
    private static final String[] ADVERTISED_UUIDS = {
            "5cb05cb0-5cb0-0020-0010-00002158a602",
            "02A65821-3000-1000-2000-B05CB05CB05C"
    };

    private HistoryAdmin history;
    private FunctionalItemHelper fiHelper;
    private Timer timer;
    // Filled with three service UUIDs by the instance initializer below; getSupportedBleServices
    // returns this same set, not a copy.
    final Set<String> services = new HashSet<String>();
    // Filled with the four item classes by the instance initializer and returned as the same set
    // by getSupportedDeviceClasses.
    final Set<Class<? extends FunctionalItem>> items =
            new HashSet<Class<? extends FunctionalItem>>();
    final Set<Class<? extends FunctionalItem>> emptySet =
            new HashSet<Class<? extends FunctionalItem>>();

    // Per-device maps keyed by Bluetooth address. A second creation for the same address replaces
    // the earlier entry, and lookups for unknown addresses return null and are ignored.
    private Map<String, ScdSettingsImpl> diScdSettingsService =
            new HashMap<String, ScdSettingsImpl>();
    private Map<String, ShortTermExperimentImpl> diScdSteService =
            new HashMap<String, ShortTermExperimentImpl>();
    private Map<String, BulkDataTransferImpl> diBulkDataTransfer =
            new HashMap<String, BulkDataTransferImpl>();
    private Map<String, BleDeviceDcImpl> diBleDeviceDc =
            new HashMap<String, BleDeviceDcImpl>();
    {
        services.add("02A65821-0000-1000-2000-B05CB05CB05C");
        services.add("02A65821-1000-1000-2000-B05CB05CB05C");
        services.add("02A65821-3000-1000-2000-B05CB05CB05C");

        items.add(BleDevice.class);
        items.add(ScdSettings.class);
        items.add(ShortTermExperiment.class);
        items.add(BulkDataTransfer.class);
    }

    public String getProviderId() {
        return "BCDS.SCD";
    }

    public Set<String> getSupportedBleServices() {
        return this.services;
    }

    public Set<String> getSupportedBleServices(BluetoothLEDevice bleDevice) {
        // A device that advertises neither SCD UUID gets a fresh empty set, so the shared set is
        // only handed out for SCD devices.
        return this.isScdDevice(bleDevice) ? this.services : new HashSet<String>();
    }

    public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses() {
        return this.items;
    }

    public Set<Class<? extends FunctionalItem>> getSupportedDeviceClasses(
            final BluetoothLEDevice bleDevice) {
        return this.isScdDevice(bleDevice) ? this.items : new HashSet<Class<? extends FunctionalItem>>();
    }

    public BleDcSpi[] createDeviceClassObjects(final BluetoothLEDevice bleDevice,
            final GattService bleService, final Class<? extends FunctionalItem> dcClass)
            throws IllegalArgumentException {
        List<BleDcSpi> dcos = new LinkedList<BleDcSpi>();
        // May be null; containsUUID then returns false, so the device item is not built.
        String[] uuids = bleDevice.getUuids();
        // The device item is built only when no GATT service is given, the requested class is
        // BleDevice (compared by name) and the device lists the first service UUID; any other
        // combination falls through to the service checks below.
        if (bleService == null
                && BleDevice.class.getName().equals(dcClass.getName())
                && ScdItemsProvider.containsUUID(uuids, "02A65821-0000-1000-2000-B05CB05CB05C")) {
            BleDeviceDcImpl bleDeviceDc = new BleDeviceDcImpl();
            this.diBleDeviceDc.put(bleDevice.getAddress(), bleDeviceDc);
            dcos.add(bleDeviceDc);

        } else if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings) {
            com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings servScdSettings = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ScdSettings) bleService;
            String address = bleDevice.getAddress();
            ScdSettingsImpl daImpl = new ScdSettingsImpl(servScdSettings);
            this.diScdSettingsService.put(address, daImpl);
            dcos.add(daImpl);

        } else if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment) {
            com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment servScdSte = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.ShortTermExperiment) bleService;
            String address = bleDevice.getAddress();
            ShortTermExperimentImpl daImpl = new ShortTermExperimentImpl(servScdSte);
            this.diScdSteService.put(address, daImpl);
            dcos.add(daImpl);
            // Turns on notifications for the results characteristic after the implementation is
            // stored, so that steResult can find it by address.
            ScdItemsProvider.setNotificationEnabled(servScdSte.getResultsCharacteristic());

        } else if (bleService instanceof com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer) {
            com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer servBulkTransfer = (com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service.BulkDataTransfer) bleService;
            String address = bleDevice.getAddress();
            // Receives the injected references current at this moment; a later set or unset call
            // does not reach this instance.
            BulkDataTransferImpl bdt = new BulkDataTransferImpl(address, servBulkTransfer, history, this.fiHelper, this.timer);
            this.diBulkDataTransfer.put(address, bdt);
            dcos.add(bdt);
            ScdItemsProvider.setNotificationEnabled(servBulkTransfer.getBdtDataCharacteristic());
        }
        LOG.debug("Created DC SPIs for {} / {} : {}", bleService, dcClass, dcos);
        // Holds zero or one element; an empty array when no branch matched.
        return dcos.toArray(new BleDcSpi[dcos.size()]);
    }

    // Returns true on the first advertised UUID found; a null or empty UUID list gives false.
    boolean isScdDevice(final BluetoothLEDevice bluetoothLEDevice) {
        for (String uuid : ADVERTISED_UUIDS) {
            if (ScdItemsProvider.containsUUID(bluetoothLEDevice.getUuids(), uuid)) {
                return true;
            }
        }
        return false;
    }

    // Records for an address with no stored implementation, for example after state 1 cleared it,
    // are dropped silently.
    void bulkDataRecord(String deviceAddress, byte[] bulkRecord) {
        BulkDataTransferImpl bdt = this.diBulkDataTransfer.get(deviceAddress);
        if (bdt != null) {
            bdt.bulkDataRecord(bulkRecord);
        }
    }

    // State 1 removes the three service implementations, so later records for that address are
    // dropped. The device item stays in its map and still receives every state change, including
    // 1.
    void deviceStatusChanged(String deviceAddress, int state) {
        if (1 == state) {
            this.diScdSettingsService.remove(deviceAddress);
            this.diScdSteService.remove(deviceAddress);
            this.diBulkDataTransfer.remove(deviceAddress);
        }
        BleDeviceDcImpl bleDeviceDc = this.diBleDeviceDc.get(deviceAddress);
        if (bleDeviceDc != null) {
            bleDeviceDc.connectedStateChanged(state);
        }
    }

    void steResult(String deviceAddress, byte[] result) {
        ShortTermExperimentImpl ste = this.diScdSteService.get(deviceAddress);
        if (ste != null) {
            ste.steResult(result);
        }
    }

    // OSGi injects these references; BulkDataTransferImpl instances created before an unset keep
    // the earlier values.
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

    @Reference
    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    public void unsetTimer() {
        this.timer = null;
    }

    // A null or empty list gives false. A null entry matches only a null uuid, and other entries
    // compare case-insensitively, so "abc" matches "ABC".
    public static boolean containsUUID(final String[] uuids, final String uuid) {
        if ((uuids == null) || (uuids.length == 0)) {
            return false;
        }
        for (final String element : uuids) {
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

    // Skips a null or already-enabled characteristic. A GattException is logged, not rethrown, so
    // createDeviceClassObjects still returns the implementation without notifications.
    private static void setNotificationEnabled(final GattCharacteristic characteristic) {
        if ((characteristic != null) && !characteristic.isNotificationEnabled()) {
            try {
                characteristic.setNotificationEnabled(true);
            } catch (GattException e) {
                LOG.error("Cannot enable notifications for characteristic [" + characteristic.getAssignedName() + "] in [" + characteristic.getService().getAssignedName() + "] service.", e);
            }
        }
    }

}
