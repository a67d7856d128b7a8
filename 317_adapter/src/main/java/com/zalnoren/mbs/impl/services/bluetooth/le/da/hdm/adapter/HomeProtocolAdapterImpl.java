/*
 * Keeps home devices for Bluetooth LE controller services and for the devices known to them,
 * indexed by controller address and by a "controllerAddress/deviceAddress" UID. Controllers bound
 * before activation are buffered and only turned into home devices once init has applied the
 * configuration, with updatedLock guarding that handoff against concurrent binds. Device class
 * providers are queued, offered to devices that still have uncovered GATT services, and looked up
 * per service UUID or device class. Additions and removals are reported to the admin SPI when one
 * is set, and setting it later replays every known controller and device.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.da.hdm.adapter;

import com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api.BleDeviceClassProvider;
import com.zalnoren.mbs.services.btle.BluetoothLEController;
import com.zalnoren.mbs.services.btle.BluetoothLEDevice;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With the REQUIRE policy the component is only activated once a configuration exists for this
 * pid, and init then receives those properties.
 */
@Component(service = { HomeProtocolAdapter.class }, configurationPid = "mbs.bluetooth.le.da.hdm.adapter", configurationPolicy = ConfigurationPolicy.REQUIRE, property = {
        "service.pid=mbs.bluetooth.le.da.hdm.adapter" })
public class HomeProtocolAdapterImpl implements HomeProtocolAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(HomeProtocolAdapterImpl.class);

    // adapter info
    private ProtocolAdapterInfoImpl info = new ProtocolAdapterInfoImpl();

    // used for pushing events for HomeDevice change state, removal and addition
    private HomeDeviceAdminSpi hdaSpi = null;

    // discovered controllers
    private final Map<String, HomeDeviceSpiImplController> controllerHDs = new ConcurrentHashMap<>();
    // service refs for controllers which container haven't started yet
    private final List<BluetoothLEController> controllerRefs = new ArrayList<>();
    // discovered devices
    private final Map<String, HomeDeviceSpiImpl> devices = new ConcurrentHashMap<>();
    // existing DCProviders
    private final Queue<BleDeviceClassProvider> dcProviders = new ConcurrentLinkedQueue<>();

    private boolean isStopping = false;

    // Starts from an empty configuration; init and modified replace its values, and isAllowed
    // reads the uuids filter from it.
    private AdapterConfiguration adapterConfig = Configurable
                    .createConfigurable(AdapterConfiguration.class,
                                        (Map<String, Object>) null);

    // False until init has applied the configuration; binds read it under updatedLock to choose
    // between buffering a controller and creating its home device at once.
    private boolean initialUpdate = false;
    private ReentrantLock updatedLock = new ReentrantLock();

    @Activate
    public void init(Map<String, ?> properties) {
        // Cleared so that controllers unbound after a later reactivation are invalidated again by
        // removeController.
        isStopping = false;
        try {
            // The configuration is applied before buffered controllers are processed, so the uuids
            // filter in isAllowed already holds for their devices.
            adapterConfig.updated(getCopy(properties));
            updatedLock.lock();
            try {
                // Setting the flag and draining the buffer under one lock means a concurrently
                // bound controller is either buffered before the drain or sees the flag set, so it
                // is handled exactly once.
                initialUpdate = true;
                for (BluetoothLEController ctrl : controllerRefs) {
                    addControllerHD(ctrl);
                }
                controllerRefs.clear();
            } finally {
                updatedLock.unlock();
            }
        } catch (ConfigurationException cfe) {
            LOG.error("Error while processing BLE HDM Adapter configuration!",
                      cfe);
            // Rethrown unchecked so that activation fails instead of running with a rejected
            // configuration.
            throw new IllegalStateException("BLE HDM Adapter configuration rejected", cfe);
        }
    }

    @Deactivate
    public void close() {
        // Set before the lock so that unbind calls arriving while the component is deactivated
        // pass invalidate as false to removeController.
        this.isStopping = true;
        updatedLock.lock();
        try {
            this.initialUpdate = false;
            // Resetting the flag makes binds after deactivation go back into the buffer until the
            // next init.
            this.controllerRefs.clear();
        } finally {
            updatedLock.unlock();
        }
    }

    // add/removeHomeDevice
    @Override
    public HomeDeviceSpi addHomeDevice(Map<String, ?> properties)
            throws UnsupportedOperationException {
        // it's not possible to create HomeDevices manually.
        throw new UnsupportedOperationException("Add is unsupported method");
    }

    private void addHomeDevice(HomeDeviceSpiImpl hd) {
        String uid = hd.getUID();
        // putIfAbsent makes a repeated UID a no-op: the first instance stays registered and no
        // second added event is sent.
        if (devices.putIfAbsent(uid, hd) != null) {
            LOG.debug("HomeDevice already added {}", uid);
        } else {
            // The admin SPI is handed to the device even when it is null, so the device always
            // holds the adapter's current value.
            hd.setHomeDeviceAdminSpi(hdaSpi);
            if (null != hdaSpi) {
                hdaSpi.homeDeviceAdded(hd);
            }
            LOG.debug("HomeDevice added {}", uid);
        }
    }

    @Override
    public ProtocolAdapterInfo getInfo() {
        return info;
    }

    @Override
    public void removeHomeDevice(HomeDeviceSpi device) {
        HomeDeviceSpiImpl hd = (HomeDeviceSpiImpl)device;

        // Only devices created by this adapter can be passed, because of the cast above.
        String uid = device.getUID();

        // status 2: online
        if (hd.isController() && device.getStatus() == 2) {
            throw new UnsupportedOperationException(
                "Can not remove controller when it is online!");
        }

        // A controller is only dropped from the controller map here; its child devices stay in the
        // devices map.
        String ctrlAddress = hd.getControllerAddress();
        if (hd.isController()) {
            controllerHDs.remove(ctrlAddress);
        } else {
            HomeDeviceSpiImplController controller =
                                      null == ctrlAddress ? null :
                                      controllerHDs.get(ctrlAddress);
            // Without a known controller the entry is dropped locally and no removed event is sent
            // to the admin SPI.
            if (null == controller) {
                this.devices.remove(uid);
                LOG.debug("HomeDevice removed {}", uid);
                hd.clean();
            } else {
                // With a known controller the devices map is not changed here; the request goes to
                // the BLE controller, and homeDeviceRemoved is the method that drops entries and
                // notifies the admin SPI.
                removeDeviceFromController(hd, controller);
            }
        }
    }

    public void homeDeviceRemoved(String ctrlAddress, String address) {
        // The UID is rebuilt from both addresses, so controller "C1" and device "D1" look up
        // "C1/D1"; an unknown pair does nothing.
        HomeDeviceSpiImpl device = devices.remove(deviceUid(ctrlAddress, address));
        if (null != device) {
            if (null != hdaSpi) {
                hdaSpi.homeDeviceRemoved(device);
            }
            LOG.debug("HomeDevice removed {}", address);
            device.clean();
        }
    }

    private void removeController(BluetoothLEController ctrl,
                                  boolean invalidate) {
        String address = ctrl.getAddress();
        LOG.debug("Removed device was controller {} -> invalidate", address);
        HomeDeviceSpiImplController controller = controllerHDs.remove(address);
        if (null != controller) {
            // Invalidation happens only while not stopping and with an admin SPI set; cleanup
            // below runs in every case.
            if (invalidate && null != hdaSpi) {
                controller.invalidateDevice();
                this.devices.forEach((u,d) -> {
                    if (d.getControllerAddress().equals(address)) {
                        d.invalidateDevice();
                    }
                });
            }
            controller.clean();
        }
        // This pass runs even when no controller home device was found, and removing entries
        // during forEach is allowed on a ConcurrentHashMap.
        this.devices.forEach((u,d) -> {
            if (d.getControllerAddress().equals(address)) {
                d.clean();
                devices.remove(u);
            }
        });
        LOG.debug("All devices invalidated");
    }

    private void removeDeviceFromController(HomeDeviceSpiImpl device,
                                            HomeDeviceSpiImplController controller) {
        // The controller is asked to remove by the BLE device address, not by the home device UID.
        String address = device.getBluetoothLeDevice().getAddress();
        String ctrlAddress = device.getControllerAddress();
        LOG.debug("Try to remove device {} from controller {}", address,
                  ctrlAddress);
        BluetoothLEController ctrl = controller.getController();
        if (null != ctrl) {
            ctrl.removeDevice(address);
            LOG.debug("Device {} removed from controller {} ", address,
                      ctrlAddress);
        } else {
            LOG.debug("Controller {} not found", ctrlAddress);
        }
    }

    // search
    public void searchHomeDevices(Map<String, String> properties) {
        // The properties argument is not read; discovery starts on every known controller through
        // its first DCO, and an IOException on one controller is logged without stopping the
        // others.
        controllerHDs.forEach((address, ctrl) -> {
            try {
                ctrl.getBluetoothLeController().start();
            } catch (IOException e) {
                LOG.error("Error starting discovery on controller {}", address,
                          e);
            }
        });
    }

    public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi) {
        this.hdaSpi = hdaSpi;
        LOG.debug("setHomeDeviceAdminSpi {}", hdaSpi);
        // Controllers are announced before devices, and each device also replays its children
        // through readdChildren.
        if (null != hdaSpi) {
            LOG.debug("Add devices which were previously added if any ...");
            controllerHDs.forEach((address, ctrl) -> {
                ctrl.setHomeDeviceAdminSpi(hdaSpi);
                hdaSpi.homeDeviceAdded(ctrl);
            });
            devices.forEach((uid, device) -> {
                device.setHomeDeviceAdminSpi(hdaSpi);
                hdaSpi.homeDeviceAdded(device);
                device.readdChildren();
            });
            LOG.debug("Devices added");
        } else {
            // A null SPI only detaches controllers and devices; no removed events are sent.
            LOG.debug("Set controllerHDs hdaSpi to null");
            controllerHDs.forEach((address, ctrl) -> {
                ctrl.setHomeDeviceAdminSpi(hdaSpi);
            });
            LOG.debug("Set devices hdaSpi to null");
            devices.forEach((uid, device) -> device.setHomeDeviceAdminSpi(hdaSpi));
        }
    }

    // get controller/device
    public HomeDeviceSpiImplController getController(String address) {
        return controllerHDs.get(address);
    }

    public BluetoothLEController getCtrl(String address) {
        HomeDeviceSpiImplController controller = controllerHDs.get(address);
        // Returns null both for an unknown address and for a controller home device without a
        // controller.
        return null == controller ? null : controller.getController();
    }

    public HomeDeviceSpiImpl getDevice(String ctrlAddress, String address) {
        return devices.get(deviceUid(ctrlAddress, address));
    }

    // bluetooth controllers
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    public void bindBluetoothLEController(BluetoothLEController ctrl) {
        LOG.debug("BluetoothLEController service added {}", ctrl.getAddress());
        // The lock pairs with init: before the initial update the controller is buffered,
        // afterwards its home device and devices are created at once.
        updatedLock.lock();
        try  {
            if (initialUpdate) {
                addControllerHD(ctrl);
            } else {
                controllerRefs.add(ctrl);
            }
        } finally {
            updatedLock.unlock();
        }
    }

    public void unbindBluetoothLEController(BluetoothLEController ctrl) {
        LOG.debug("BluetoothLEController service removed {}", ctrl.getAddress());
        updatedLock.lock();
        try {
            // Before the initial update the controller can only be in the buffer, so it is dropped
            // there; removeController still runs for both cases.
            if (!this.initialUpdate) {
                controllerRefs.remove(ctrl);
            }
        } finally {
            updatedLock.unlock();
        }
        // invalidate is false while stopping, so shutting down does not invalidate devices.
        removeController(ctrl, !this.isStopping);
        LOG.debug("BluetoothLEController {} service removed", ctrl.getAddress());
    }

    // BleDeviceClassProvider-s - multiple dynamic
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    public void bindBleDeviceClassProvider(BleDeviceClassProvider dcProvider) {
        LOG.debug("Adding dcProvider {}", dcProvider.getProviderId());
        Set<Class<? extends FunctionalItem>> deviceClasses
            = dcProvider.getSupportedDeviceClasses();
        // The provider's device classes are published in the adapter info before devices are
        // offered the provider.
        info.addDeviceClasses(deviceClasses);

        // Existing devices are offered the provider before it joins the queue, so lookups made
        // during the offer do not return this provider yet.
        offerDCProvider(dcProvider);
        dcProviders.add(dcProvider);
    }

    public void unbindBleDeviceClassProvider(BleDeviceClassProvider dcProvider) {
        LOG.debug("Removing dcProvider {}", dcProvider.getProviderId());
        Set<Class<? extends FunctionalItem>> deviceClasses
            = dcProvider.getSupportedDeviceClasses();
        info.removeDeviceClasses(deviceClasses);
        // The provider leaves the queue before its custom services are removed from devices, so
        // lookups during removal no longer return it.
        dcProviders.remove(dcProvider);
        removeDCProvider(dcProvider);
    }

    private void offerDCProvider(BleDeviceClassProvider dcProvider) {
        devices.forEach((uid, device) -> {
            // Only devices with GATT services still lacking a DCO are offered the provider.
            if (!device.isFullyInitialized()) {
                LOG.debug("Detected GATT services without DCO in device {}",
                          device.getUID());
                device.initCustomServices(dcProvider);
            } else {
                LOG.debug("All GATT services are initialized with DCOs in device {}",
                          device.getUID());
            }
        });
    }

    private void removeDCProvider(BleDeviceClassProvider dcProvider) {
        devices.forEach((uid, device) -> {
            device.removeCustomServices(dcProvider);
        });
    }

    public BleDeviceClassProvider getProvider(BluetoothLEDevice bleDevice,
                                              String uuid) {
        // All matching providers are collected, but only the first in queue order, which is bind
        // order, is returned; null when none match.
        List<BleDeviceClassProvider> dcProviders = new LinkedList<>();
        this.dcProviders.forEach(dcp -> {
            if (isServiceSupported(dcp, bleDevice, uuid)) {
                dcProviders.add(dcp);
            }
        });
        return 0 == dcProviders.size() ? null : dcProviders.get(0);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public BleDeviceClassProvider getProvider(BluetoothLEDevice bleDevice,
                                              Class dcClass) {
        // Unlike the UUID lookup this stops at the first match in queue order and returns null
        // when none match.
        Iterator<BleDeviceClassProvider> providers = dcProviders.iterator();
        BleDeviceClassProvider provider = null;
        while (providers.hasNext()) {
            provider = providers.next();
            if (isDeviceClassSupported(provider, bleDevice, dcClass)) {
                return provider;
            }
        }

        return null;
    }

    boolean isServiceSupported(BleDeviceClassProvider provider,
                                  BluetoothLEDevice bleDevice, String serviceUUID) {
        // A null service set counts as unsupported; UUIDs are compared without regard to case.
        Set<String> services = provider.getSupportedBleServices(bleDevice);
        if (null == services) {
            return false;
        }
        for (String sUUID : services) {
            if (sUUID.equalsIgnoreCase(serviceUUID)) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings({ "rawtypes" })
    boolean isDeviceClassSupported(BleDeviceClassProvider provider,
                                   BluetoothLEDevice bleDevice, Class dcClass) {
        Set<Class<? extends FunctionalItem>> classes
            = provider.getSupportedDeviceClasses(bleDevice);
        if (null == classes) {
            return false;
        }

        // Membership is an exact class match via contains, so a subclass of a supported class is
        // not matched.
        return classes.contains(dcClass);
    }

    // helper methods

    private void addControllerHD(BluetoothLEController ctrl) {
        // The controller's own address is its UID, while child devices get
        // "controllerAddress/deviceAddress".
        String address = ctrl.getAddress();
        LOG.debug("Adding controller home device {}", address);
        HomeDeviceSpiImplController controllerHD = new HomeDeviceSpiImplController(this,
                                                                                   ctrl);
        // The home device is put into the map before it is initialized, so lookups by address find
        // it while its devices are being added.
        controllerHDs.put(address, controllerHD);
        controllerHD.setUid(address);
        controllerHD.initHomeDevice();
        controllerHD.setHomeDeviceAdminSpi(hdaSpi);
        if (null != hdaSpi) {
            hdaSpi.homeDeviceAdded(controllerHD);
        }
        LOG.debug("Controller home device {} added. Initializing ...", address);

        LOG.debug("Add devices from controller {} ...", address);
        // getDevices may return null, in which case no devices are added and the controller still
        // goes online.
        BluetoothLEDevice[] devices = ctrl.getDevices();
        if (null != devices) {
            LOG.debug("Add {} devices ...", devices.length);
            for (int i=0; i<devices.length; i++) {
                // Devices rejected by the uuids filter get no home device at all.
                if (isAllowed(devices[i])) {
                    HomeDeviceSpiImpl homeDevice = new HomeDeviceSpiImpl(this);
                    homeDevice.setUid(deviceUid(address,
                                                devices[i].getAddress()));
                    homeDevice.setBluetoothLeDevice(devices[i]);
                    homeDevice.initHomeDevice();
                    addHomeDevice(homeDevice);
                    // readdChildren is called after addHomeDevice, so the admin SPI has the device
                    // before its children.
                    homeDevice.readdChildren();

                    LOG.debug("Home device added {}", homeDevice.getUID());
                } else {
                    LOG.debug("Device {} not allowed by bluetooth configuration filter {}",
                              devices[i].getAddress(),
                              Arrays.toString(adapterConfig.uuids()));
                }
            }
        }
        // status 2: online
        controllerHD.setStatus(2, null, false);
    }

    // The new home device has only a UID, with no BLE device set and no initHomeDevice call; if
    // the UID already exists it is ignored.
    public void btleDeviceDiscovered(String ctrlAddress, String address) {
        // if device already exists, BLE Adapter skips adding it!
        HomeDeviceSpiImpl hd = new HomeDeviceSpiImpl(this);
        hd.setUid(deviceUid(ctrlAddress, address));
        addHomeDevice(hd);
    }

    static String deviceUid(String ctrlAddress, String address) {
        // For controller "C1" and device "D1" the result is "C1/D1"; a null controller address
        // throws a NullPointerException from the StringBuilder constructor.
        return new StringBuilder(ctrlAddress).append('/').append(address)
                                             .toString();
    }

    // configuration

    @Modified
    public void modified(Map<String, ?> properties) throws ConfigurationException {
        // The new filter only applies to controllers added afterwards, because isAllowed is called
        // only from addControllerHD.
        adapterConfig.updated(getCopy(properties));
        // The log line reads "uuids" as a String array, so another type under that key throws a
        // ClassCastException.
        LOG.debug("Modified with properties {}",
                  (null != properties ? Arrays.toString((String[])properties.get("uuids")) : null));
    }

    private Dictionary<String, ?> getCopy(Map<String, ?> props) {
        if (null == props) {
            // A null map gives a null dictionary, and Hashtable rejects null values with a
            // NullPointerException.
            return null;
        }
        Dictionary<String, Object> dict = new Hashtable<>(props.size());
        Set<String> keys = props.keySet();
        for (String key : keys) {
            dict.put(key, props.get(key));
        }
        return dict;
    }

    boolean isAllowed(BluetoothLEDevice device) {
        String[] configUuids = adapterConfig.uuids();
        // A missing or empty filter allows every device.
        if (null == configUuids || 0 == configUuids.length) {
            return true;
        }

        String[] deviceUUids = device.getUuids();
        if (null == deviceUUids || 0 == deviceUUids.length) {
            // With a filter set, a device without UUIDs is rejected.
            return false;
        }

        // Any single case-insensitive match allows the device: filter {"180d"} and device UUIDs
        // {"180F", "180D"} match on the second.
        for (String deviceUuid : deviceUUids) {
            for (String configUuid : configUuids) {
                if (null != configUuid
                        && configUuid.equalsIgnoreCase(deviceUuid)) {
                    return true;
                }
            }
        }

        return false;
    }
}
