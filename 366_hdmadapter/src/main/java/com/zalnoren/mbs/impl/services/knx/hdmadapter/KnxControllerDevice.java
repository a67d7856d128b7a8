/*
 * Represents the KNX driver connection itself as a controller home device. Its single device class
 * object wraps the DataLink, its status follows the link's connection state, and it keeps a set of
 * the devices reached through it. Most descriptive members return null or zero.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.knx.hdmadapter.KnxDevice;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KnxControllerDevice implements HomeDeviceSpi {

    private final String id;
    private final DataLink driver;

    KnxNetworkControllerImpl dco;
    /**
     * Filled by addDevice; being a hash set, adding the same device twice keeps one entry.
     */
    Set<KnxDevice> devices;

    public KnxControllerDevice(String id, DataLink driver, KnxProtocolAdapter knxAdapter) {
        this.id = id;
        this.driver = driver;
        dco = new KnxNetworkControllerImpl(driver, knxAdapter);
        devices = new HashSet<KnxDevice>();
    }

    public String getVendor() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    public String getUID() {
        return id;
    }

    /**
     * Falls back to "KNX Driver" when the controller reports no type, giving e.g. "KNX
     * Driver::ctrl1" for the id "ctrl1".
     */
    public String getName() {
        String type = dco.getType();
        if (type == null) {
            type = "KNX Driver";
        }
        return type + "::" + id;
    }

    public String getType() {
        return "Controller";
    }

    public int getStatus() {
        // 2: connected, 1: disconnected
        return driver.isConnected() ? 2 : 1;
    }

    public DeviceClassObjectSpi[] getDeviceClassObjects() {
        // A new one-element array on each call, always holding the same controller object.
        return new DeviceClassObjectSpi[] { dco };
    }

    public String getParentUID() {
        return null;
    }

    public String[] getChildUIDs() {
        return null;
    }

    public HomeDeviceError getError() {
        return null;
    }

    public Map<String, String> getProperties() {
        return null;
    }

    public void updateProperties(Map<String, String> properties) {
    }

    public long getDefaultPollingInterval(byte pollingProperty) {
        return 0;
    }

    /**
     * Also stamps the device as accessed when it is registered.
     */
    void addDevice(KnxDeviceImpl knxDevice) {
        devices.add(knxDevice);
        knxDevice.setLastAccessed();
    }


    void removeDevice(KnxDeviceImpl knxDevice) {
        devices.remove(knxDevice);
    }

    public long getTimestampLastAccessed() {
        return 0;
    }
}
