package com.zalnoren.mbs.impl.services.netatmo.adapter;

import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.netatmo.driver.api.DashboardData;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoConnect;
import com.zalnoren.mbs.services.netatmo.driver.api.NetatmoDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherDevice;
import com.zalnoren.mbs.services.netatmo.driver.api.weather.NetatmoWeatherStation;
import com.zalnoren.mbs.services.units.Quantity;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes devices of all tracked NetatmoConnect drivers to HDM; each driver appears as a virtual
 * root device with its stations and modules below it.
 */
public class AdapterImpl implements HomeProtocolAdapter {
    /* A PAI instance for this bundle.*/
    private final ProtocolAdapterInfo pai;
    /* An instance of HDA service registered.*/
    private HomeDeviceAdminSpi hdaSpi;
    /* The plugin bundle context reference.*/
    private BundleContext context;


    private static final Logger LOGGER = LoggerFactory.getLogger(AdapterImpl.class.getName());
    private static final String MODULE = "[NetatmoAdapter]";


    /*
     * Netatmo connect services.
     */
    private Set<NetatmoConnect> netatmoConnectSet = new HashSet<NetatmoConnect>();

    /*
     * deviceSpiMap maps netatmo device id to a corresponding NetatmoDeviceSpiImpl instance.
     */
    private volatile Map<String,NetatmoDeviceSpiImpl> deviceSpiMap = new HashMap<String,NetatmoDeviceSpiImpl>();

    /*
     * deviceMap maps netatmo device id to a corresponding NetatmoDeviceInfo instance.
     */
    private volatile Map<String,NetatmoDeviceInfo> deviceMap = new HashMap<String,NetatmoDeviceInfo>();

    /*
     * Timestamp for last poll + interval.
     */
    private volatile long pollAfterTimestamp = System.currentTimeMillis()
            + ProtocolAdapterInfoImpl.POLL_PERIOD;

    /*
     * A lock object for synchronization in multiple code locations
     * that add/update/read devices.
     */
    private final Object pollLock = new Object();


    /**
     * Constructor with a bundle context parameter provided for finding/registering services.
     *
     * @param bc as bundle context
     * @param netatmoConnect service reference
     */
    public AdapterImpl(BundleContext bc, NetatmoConnect netatmoConnect) {
        context = bc;
        pai = new ProtocolAdapterInfoImpl(context);
        // The first driver is added here; further ones come through addNetatmoConnect.
        netatmoConnectSet.add(netatmoConnect);
    }


    /**
     * {@inheritDoc}
     */
    @Override public ProtocolAdapterInfo getInfo() {
        return pai;
    }


    /*
     * Sets the HDA spi and, when it is present, adds the devices of all
     * NetatmoConnect services to it.
     * 
     * @param homeDeviceAdmin the HDA spi or null when it is removed
     */
    public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi homeDeviceAdmin) {
        hdaSpi = homeDeviceAdmin;
        if (hdaSpi != null) {
            // HDM was added. Postpone the next poll by one period...
            pollAfterTimestamp = System.currentTimeMillis() + ProtocolAdapterInfoImpl.POLL_PERIOD;

            LOGGER.info(MODULE + "[setHomeDeviceAdminSpi] HDM Admin Spi added");

            for (NetatmoConnect nc : netatmoConnectSet) {
                NetatmoDeviceInfo vrInfo = getVirtualRootDeviceInfo(nc);
                // The root UID has an empty prefix; device and module UIDs extend their parent's
                // UID, so they encode the full path.
                String vrUid = getDeviceUID("",vrInfo);

                /* Add the virtual root device spi to hdm.*/
                addDeviceAndChildren(vrInfo, vrUid);

                try {
                    for (NetatmoDevice dev : nc.getDevices()) {
                        NetatmoDeviceInfo devInfo = new NetatmoDeviceInfo(dev, vrInfo.connectId);
                        String devUid = getDeviceUID(vrUid,devInfo);

                        /* Add the device spi to hdm.*/
                        addDeviceAndChildren(devInfo, devUid);
                        if (dev instanceof NetatmoWeatherStation) {
                            for (NetatmoDevice module : ((NetatmoWeatherStation) dev).getModules()) {
                                devInfo = new NetatmoDeviceInfo(module, vrInfo.connectId);

                                String moduleUid = getDeviceUID(devUid,devInfo);
                                addDeviceAndChildren(devInfo, moduleUid);
                            }
                        }
                    }
                } catch (IOException ioe) {
                    LOGGER.warn(MODULE + "[setHomeDeviceAdminSpi] Netatmo connection failed. Will set NetatmoConnect status offline",ioe);
                    // Status 1 is what failures set, and an empty UID is enough because nothing is
                    // added for a status other than 2.
                    addOrSetStatus(vrInfo,1,"");
                }
            }
        } else {
            LOGGER.info(MODULE + "[setHomeDeviceAdminSpi] HDM Admin removed");

        }
    }


    /*
     * Creates a unique device id from his full path in driver and given his netatmo identifer. For non-technical users
     * this string is not easily readable but can be used for comparisons.
     *
     * @param prefix as parent path
     * @param devInfo given the device and its context to be used for id generation
     */
    private static final String getDeviceUID(String prefix, NetatmoDeviceInfo devInfo) {
        String retVal = prefix;
        NetatmoDevice.DeviceType type = devInfo.dev.getType();
        // For example, a station with id "s1" under a root with client id "c1" gets
        // "[NetatmoConnect][VR]:c1[STATION]s1".
        if (type == NetatmoDeviceType.NETATMO_CONNECT) retVal += "[NetatmoConnect][VR]:";
        else if (type == NetatmoWeatherDevice.WeatherDeviceType.STATION) retVal += "[STATION]";
        else if (   type == NetatmoWeatherDevice.WeatherDeviceType.INDOOR ||
                    type == NetatmoWeatherDevice.WeatherDeviceType.OUTDOOR ||
                    type == NetatmoWeatherDevice.WeatherDeviceType.WIND_GAUGE ||
                    type == NetatmoWeatherDevice.WeatherDeviceType.RAIN_GAUGE) retVal += "[MODULE]";
        else retVal += "[]";
        retVal += devInfo.dev.getId();
        return retVal;
    }


    /*
     * Creates a netatmo info struct for a virtual root device given a connection instance.
     *
     * @param nc as connection service or component
     */
    private NetatmoDeviceInfo getVirtualRootDeviceInfo(NetatmoConnect nc) {
        // The root's id is the client id, which is also its connect id, so driver-wide lookups by
        // client id find the root.
        return new NetatmoDeviceInfo(new NetatmoVirtualRootDeviceImpl(nc),nc.getClientId());
    }


    /**
     * Adds a new device given its information to the localy maintained HDM device path.
     * Connect id is also supplied to correctly map back to the same connect service instance
     * even in the case where a mashup of mode devices is generated on each connect instance.
     *
     * @param devInfo of the the device to be added
     */
    private void addDeviceAndChildren(NetatmoDeviceInfo devInfo, String spiUID) {
        NetatmoDeviceSpiImpl devSpi = new NetatmoDeviceSpiImpl(spiUID,
                this, devInfo.dev.getType(),
                devInfo.dev.getId(),devInfo.connectId, null);

        // Only the top-level SPI goes into the id maps; its children share the netatmo id and are
        // only announced to HDM.
        addDevice(devSpi,devInfo,false);

        for (NetatmoDeviceSpiImpl chSpi : devSpi.children) {
            addDevice(chSpi,devInfo,true);
        }
    }


    /**
     * Adds a device SPI instance to the globally maintained device cache and into HDM.
     *
     * @param devSpi device instance composition to add
     * @param devInfo associated netatmo device properties
     * @param isChild as flag to differentiate recursive additions
     */
    private void addDevice(NetatmoDeviceSpiImpl devSpi, NetatmoDeviceInfo devInfo, boolean isChild) {
        // Read once so a concurrent setHomeDeviceAdminSpi(null) cannot null it between the check
        // and the call.
        HomeDeviceAdminSpi localAdaSpi = hdaSpi;
        if (localAdaSpi != null) {
            if (!isChild) {
                String netatmoId = devInfo.dev.getId();
                // Nothing is cached when HDM is absent, so devices found then are added again by a
                // later poll.
                putNetatmoDeviceInfo(netatmoId, devInfo);
                deviceSpiMap.put(netatmoId, devSpi);
            }

            localAdaSpi.homeDeviceAdded(devSpi);
            LOGGER.info(MODULE + "[addDevice] " + (isChild ? " child" : "") + " device added:" + devSpi.getUID());

        } else {
            LOGGER.warn(MODULE + "[addDevice] Cannot add. HDM Admin is removed");
        }
    }


    /**.
     * {@inheritDoc}
     */
    @Override public HomeDeviceSpi addHomeDevice(Map<String, ?> params) {
        LOGGER.debug(MODULE + "[addHomeDevice]");
        throw new UnsupportedOperationException("addHomeDevice");
    }


    /**.
     * {@inheritDoc}
     */
    @Override public void removeHomeDevice(HomeDeviceSpi spi) {
        LOGGER.debug(MODULE + "[removeHomeDevice]");
        throw new UnsupportedOperationException("removeHomeDevice");
    }


    /**.
     * {@inheritDoc}
     */
    @Override public void searchHomeDevices(Map<String, String> params) {
        LOGGER.debug(MODULE + "[searchHomeDevices]");
        throw new UnsupportedOperationException("searchHomeDevices");
    }


    /**
     * Removes a given NetatmoConnect instance from the locally maintained collection.
     *
     * @param netatmoConnect instance to remove
     */
    boolean removeNetatmoConnect(NetatmoConnect netatmoConnect) {
        // Devices of the removed driver stay mapped but are marked with status 1 rather than
        // removed.
        netatmoConnectSet.remove(netatmoConnect);
        String connectId = netatmoConnect.getClientId();

        for (NetatmoDeviceSpiImpl devSpi : deviceSpiMap.values()) {
            if (Objects.equals(devSpi.connectId, connectId)) {
                devSpi.setStatus(1);
            }
        }

        // True when no driver is left; the activator then disposes and unregisters this adapter.
        return netatmoConnectSet.size() == 0;
    }

    /*
     * Adds a given NetatmoConnect instance to the locally maintained collection.
     *
     * @param service instance to add
     */
    void addNetatmoConnect(NetatmoConnect service) {
        netatmoConnectSet.add(service);
    }

    /*
     * Disposes the localy maintained cache.
     */
    void dispose() {

    }


    /*
     * Returns a netatmo info instance given its unique id from a local cache.
     */
    NetatmoDeviceInfo getNetatmoDeviceInfo(String devId) {
        synchronized (pollLock) {
            return deviceMap.get(devId);
        }
    }


    /*
     * Adds a new netatmo info to the local cache.
     */
    void putNetatmoDeviceInfo(String devId, NetatmoDeviceInfo devInfo) {
        synchronized (pollLock) {
            deviceMap.put(devId, devInfo);
        }
    }


    /*
     * Gets the SPI HDM device given its netatmo unique device id.
     */
    NetatmoDeviceSpiImpl getNetatmoDeviceSpi(String devId) {
        return deviceSpiMap.get(devId);
    }


    /*
     * Properlly retreives a value given the type based on maintained netatmo structure and access.
     */
    Quantity<?> getValue(String devId, DashboardData.DataType type) {
        // Reading a value may first trigger a poll, so this call can block on network access and
        // on pollLock.
        pollOnExpiredInterval();
        Quantity<?> result = null;
        NetatmoDeviceInfo ndi = getNetatmoDeviceInfo(devId);
        if (ndi != null) {
            DashboardData dd = ndi.dev.getDashboardData();
            if (dd != null) result = dd.getValue(type);
            else LOGGER.warn(MODULE + "[getValue] Dashboard data for " + devId + "/" + ndi.dev.getName() + " is NULL.");
        } else {
            LOGGER.warn(MODULE + "[getValue] Device " + devId + " removed/not available anymore.");
        }
        return result;
    }


    /*
     * Enforces poll by simulating an expired poll timer.
     */
    void forcePoll(boolean enforceRefresh) {
        // Zero makes the time check in pollOnExpiredInterval pass, so the poll always runs.
        pollAfterTimestamp = 0;
        pollOnExpiredInterval();
        if (enforceRefresh) {
            for (NetatmoDeviceSpiImpl spi : deviceSpiMap.values()) {
                try {
                    spi.refresh();
                } catch (IOException e) {
                    LOGGER.warn(MODULE + "[forcePoll] Refresh failure for "
                    + " devId: " + spi.netatmoId);
                }
            }
        }
    }



    /*
     * Polls all NetatmoConnect services for their devices when the poll interval has expired.
     */
    private void pollOnExpiredInterval() {
        synchronized (pollLock) {
            // The timestamp is moved forward before polling, so other callers keep reading the old
            // cache in the meantime.
            if (System.currentTimeMillis() > pollAfterTimestamp) {
                pollAfterTimestamp = System.currentTimeMillis() + ProtocolAdapterInfoImpl.POLL_PERIOD;
                // The cache is rebuilt from scratch, so devices no longer reported by any driver
                // disappear from getValue lookups, although their SPIs remain in deviceSpiMap.
                deviceMap = new HashMap<String, NetatmoDeviceInfo>();

                for (NetatmoConnect nc : netatmoConnectSet) {
                    NetatmoDeviceInfo vrInfo = getVirtualRootDeviceInfo(nc);
                    // The root is keyed by connect id, which equals its device id.
                    deviceMap.put(vrInfo.connectId, vrInfo);

                    try {
                        Set<NetatmoDevice> devSet = nc.getDevices();
                        String vrUid = getDeviceUID("",vrInfo);
                        // Status 2 marks a device as reachable and, for a device with no SPI yet,
                        // adds it to HDM.
                        addOrSetStatus(vrInfo, 2, vrUid);

                        for (NetatmoDevice dev : devSet) {
                            NetatmoDeviceInfo devInfo = new NetatmoDeviceInfo(dev, vrInfo.connectId);
                            deviceMap.put(dev.getId(), devInfo);
                            String devUid = getDeviceUID(vrUid,devInfo);
                            addOrSetStatus(devInfo, 2, devUid);

                            if (dev instanceof NetatmoWeatherStation) {
                                for (NetatmoDevice module : ((NetatmoWeatherStation) dev).getModules()) {
                                    devInfo = new NetatmoDeviceInfo(module, vrInfo.connectId);
                                    deviceMap.put(module.getId(), devInfo);
                                    addOrSetStatus(devInfo, 2, getDeviceUID(devUid,devInfo));
                                }
                            }
                        }

                    } catch (IOException ioe) {
                        LOGGER.warn(MODULE + "[pollOnExpiredInterval] Netatmo connection failed. "
                        + "Will set NetatmoConnect status offline");
                        // On failure the whole driver, root and every device with its connect id,
                        // is set to status 1.
                        addOrSetStatus(vrInfo, 1,"");
                    }
                }
            }
        }
    }


    private void addOrSetStatus(NetatmoDeviceInfo devInfo, int status, String uid) {
        NetatmoDeviceSpiImpl spi = deviceSpiMap.get(devInfo.dev.getId());

        // An unknown device is added only for status 2; an unknown non-root device with another
        // status would reach spi.setStatus with a null spi.
        if (spi == null && status == 2) {
            addDeviceAndChildren(devInfo,uid);
        } else  if (devInfo.dev.getType() != NetatmoDeviceType.NETATMO_CONNECT) {
            spi.setStatus(status);
        } else {
            // A status on the root applies to every SPI sharing its connect id, the root included.
            for (NetatmoDeviceSpiImpl devSpi: deviceSpiMap.values()) {
                if (Objects.equals(devSpi.connectId, devInfo.connectId)) {
                    devSpi.setStatus(status);
                }
            }
        }
    }


    void removeNetatmoDeviceSpi(NetatmoDeviceSpiImpl devSpi) {
        HomeDeviceAdminSpi localHdaSpi = hdaSpi;
        if (localHdaSpi != null) {
            // The map removal decides who removes from HDM, so a second call for the same device
            // does nothing.
            if (deviceSpiMap.remove(devSpi.netatmoId) != null) {
                for (NetatmoDeviceSpiImpl chSpi : devSpi.children) {
                    hdaSpi.homeDeviceRemoved(chSpi);
                }

                hdaSpi.homeDeviceRemoved(devSpi);
                LOGGER.debug(MODULE + "[removeNetatmoDeviceSpi] Device spi removed.");
            } else {
                LOGGER.debug(MODULE + "[removeNetatmoDeviceSpi] Bypassing. Device already removed.");
            }
        } else {
            LOGGER.debug(MODULE + "[removeNetatmoDeviceSpi] Device spi not removed. HDA spi is null.");
        }
    }


    /*
     * Retreives the HDA spi service.
     */
    HomeDeviceAdminSpi getHdaSpi() {
        return hdaSpi;
    }


    /*
     * Propagates a given property changed event.
     *
     * @param netatmoId for which changes has occured
     * @param prop chaged property name as string
     * @param value changed property value
     */
    void propertyChanged(String netatmoId, String prop, Object value) {
        NetatmoDeviceSpiImpl spi = deviceSpiMap.get(netatmoId);
        if (spi != null) spi.propertyChanged(prop,value);
    }


    /*
     * An implementation of the NetatmoDevice interface, which represents the
     * root driver configuration instance. This represents the device - bridge
     * of the netatmo gateway.
     */
    final class NetatmoVirtualRootDeviceImpl implements NetatmoDevice {


        final NetatmoConnect nc;
        /**
         * The constructor is private so only the enclosing adapter creates roots, one per driver,
         * in getVirtualRootDeviceInfo.
         */
        private NetatmoVirtualRootDeviceImpl(NetatmoConnect netatmoConnect) {
            nc = netatmoConnect;
        }

        /**.
         * {@inheritDoc}
         */
        @Override public DeviceType getType() {
            return NetatmoDeviceType.NETATMO_CONNECT;
        }


        /**.
         * {@inheritDoc}
         */
        @Override public RfStatus getRfStatus() {
            return RfStatus.NOT_AVAILABLE;
        }


        /**.
         * {@inheritDoc}
         */
        @Override public String getName() {
            return "NetatmoConnect::VirtualRoot";
        }


        public long getLastSetupTimeUTC() {
            return 0;
        }


        public BatteryStatus getBatteryStatus() {
            return BatteryStatus.NOT_AVAILABLE;
        }


        /**
         * {@inheritDoc}
         */
        @Override public DashboardData getDashboardData() {
            // No dashboard data exists for the root, so getValue on its id logs a warning and
            // returns null.
            return null;
        }


        /**
         * {@inheritDoc}
         */
        @Override public int getFirmwareVersion() {
            return 1;
        }


        /**
         * {@inheritDoc}
         */
        @Override public String getId() {
            return nc.getClientId();
        }


        /**
         * {@inheritDoc}
         */
        @Override public int getBatteryLevel() {
            return -1;
        }
    }
}
