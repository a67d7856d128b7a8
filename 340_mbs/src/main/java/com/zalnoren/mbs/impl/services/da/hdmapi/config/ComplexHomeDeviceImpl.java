/*
 * Wraps a HomeDeviceImpl as one node of a ComplexHomeDevice tree. Read accessors forward to the
 * wrapped device, the setters and refresh do nothing, and the newer accessors return null. Child
 * nodes are other wrappers supplied by the caller. release returns each non-null child to the
 * complex-device pool, which it reaches through the wrapped device's manager, and then clears both
 * references. For that reason setDevice must come before release and before any read.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.config;

import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.ComplexHomeDevicePool;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.DeviceClassObject;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.config.ComplexHomeDevice;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>ComplexHomeDevice</code> implementation.
 */
public class ComplexHomeDeviceImpl implements ComplexHomeDevice {
    /**
     * Every delegating getter throws NullPointerException while this is null, including after
     * release.
     */
    private HomeDeviceImpl device;
    /**
     * May be null or contain null slots, which release skips.
     */
    private ComplexHomeDeviceImpl[] children;

    public void setDevice(HomeDeviceImpl device) {
        this.device = device;
    }

    public void setChildren(ComplexHomeDeviceImpl[] children) {
        this.children = children;
    }

    public void release() {
        // The pool is looked up before device is cleared because the lookup goes through the
        // device. A second release therefore fails here.
        ComplexHomeDevicePool complexHomeDevicePool = device.getDeviceManager().getDA().getPoolManager().getComplexHomeDevicePool();
        device = null;
        if (children != null) {
            int i = children.length;
            // Post-decrement walks from the last index down to 0: with length 3, i takes 2, 1, 0,
            // then the test sees 0 and stops.
            while (i-- > 0) {
                if (children[i] != null) {
                    complexHomeDevicePool.release(children[i]);
                }
            }
            // Dropped so this node no longer points at children that are back in the pool. This
            // instance itself is not released here.
            children = null;
        }
    }

    public HomeDeviceImpl getDevice() {
        return device;
    }

    /**
     * Returns the internal array itself, so callers share its slots. It is null before setChildren
     * or after release.
     */
    public ComplexHomeDevice[] getChildHomeDevices() {
        return children;
    }

    @Override
    public String getVendor() {
        return device.getVendor();
    }

    /**
     * Like the other setters here, this ignores its argument, so values keep coming from the
     * wrapped device.
     */
    public void setVendor(String newVendor)  {
    }

    @Override
    public String getVersion() {
        return device.getVersion();
    }

    public void setVersion(String newVersion) {
    }

    @Override
    public String getUID() {
        return device.getUID();
    }

    public void setUID(String uid) {
    }

    @Override
    public ProtocolAdapterInfo getProtocolAdapterInfo() {
        return device.getProtocolAdapterInfo();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    public void setName(String newName) {
    }

    @Override
    public String getType() {
        return device.getType();
    }

    public void setType(String newType) {
    }

    @Override
    public long getTimestampAdded() {
        return device.getTimestampAdded();
    }

    @Override
    public int getStatus() {
        return device.getStatus();
    }

    public String[] getDeviceClasses() {
        return device.getDeviceClasses();
    }

    @Override
    public DeviceClassObject[] getDeviceClassObjects() {
        return device.getDeviceClassObjects();
    }

    @Override
    public DeviceClassObject getDeviceClassObject(String dc) {
        return device.getDeviceClassObject(dc);
    }

    public HomeDevice getParent() {
        return device.getParent();
    }

    @Override
    public String getParentUID() {
        return device.getParentUID();
    }

    /**
     * Returns the wrapped device's own children, not the wrapper nodes from getChildHomeDevices.
     */
    public HomeDevice[] getChildren() {
        return device.getChildren();
    }

    public String[] getChildUIDs() {
        return device.getChildUIDs();
    }

    @Override
    public HomeDeviceError getError() {
        return device.getError();
    }

    public Map getProperties() {
        return device.getProperties();
    }

    @Override
    public String getProperty(String key) {
        return device.getProperty(key);
    }

    public void setProperties(Map properties) {
    }

    public void setProperty(String key, String value) {
    }

    public void refresh() {
    }

    public void setTags(Set<String> tags) {
    }

    /**
     * This and every accessor below return null whatever the wrapped device holds, so callers must
     * check for null.
     */
    public List<String> getObjectClass() {
        return null;
    }

    public Set<DeviceClassObject> getDeviceClassObjects(String deviceClass) {
        return null;
    }

    public <T> T getDeviceClassObject(Class<T> deviceClass) {
        return null;
    }

    public <T> Set<T> getDeviceClassObjects(Class<T> deviceClass) {
        return null;
    }

    public DeviceClassObject getDeviceClassObjectByUID(String uid) {
        return null;
    }

    public Map<String, String> getAttributes() {
        return null;
    }

    public Set<String> getTags() {
        return null;
    }

    public ItemMetadata getItemMetadata() {
        return null;
    }
}
