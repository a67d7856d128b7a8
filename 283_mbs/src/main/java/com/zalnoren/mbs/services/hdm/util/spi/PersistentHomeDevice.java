package com.zalnoren.mbs.services.hdm.util.spi;

import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The persistent implementation of the HomeDeviceSpi. This implementation is
 * to be used together with a PersistentProtocolAdapter and a home
 * device storage. The class provides simple handling of parent-children
 * relationships.
 * <p>
 * Once added to a PersistentProtocolAdapter, the added PersistentHomeDevice is
 * then controlled by the PersistentProtocolAdapter it was added to.
 *
 * @see PersistentProtocolAdapter
 * @see PersistentHomeDeviceStorage
 */
public abstract class PersistentHomeDevice implements HomeDeviceSpi {
    /** The device UID. */
    protected String uid;
    /** The device name. */
    protected String name;
    /** The device type. */
    protected String type;
    /** The device vendor. */
    protected String vendor;
    /** The device version. */
    protected String version;
    /** The device properties. */
    protected Map properties;
    /** The UID of the parent device. */
    protected String parentUID;
    /** The device status. */
    protected int status;
    /** The device error. */
    protected HomeDeviceError error;
    /** A list of the device children. */
    protected List children;
    /** The PersistentProtocolAdapter the device is added to. */
    protected PersistentProtocolAdapter persistentAdapter;
    
    /** 
     * The home device is created by its protocol adapter.
     */
    protected PersistentHomeDevice() {}
    
    /**
     * @see HomeDeviceSpi#getChildUIDs()
     */
    public String[] getChildUIDs() {
        // The list is copied before it is converted, so a concurrent addChild or removeChild
        // cannot change it between the size check and the toArray call.
        List children = this.children;
        children = (children == null) ? null 
                                      : new ArrayList(children);
        // An empty child list returns null rather than an empty array, the same as having no list
        // at all.
        if (children == null || children.size() == 0) {
            return null;    
        }

        String[] result = new String[children.size()];
        return (String[]) children.toArray(result);
    }
    /**
     * @see HomeDeviceSpi#getType()
     */
    public String getType() {
        return type;
    }
    
    /**
     * @see HomeDeviceSpi#getError()
     */
    public HomeDeviceError getError() {
        return error;
    }

    /**
     * @see HomeDeviceSpi#getParentUID()
     */
    public String getParentUID() {
        return parentUID;
    }

    /**
     * @see HomeDeviceSpi#getProperties()
     */
    public Map getProperties() {
        return properties;
    }
    
    /**
     * @see HomeDeviceSpi#getStatus()
     */
    public int getStatus() {
        return status;
    }

    /**
     * @see HomeDeviceSpi#getUID()
     */
    public String getUID() {
        return uid;
    }

    /**
     * @see HomeDeviceSpi#getVendor()
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * @see HomeDeviceSpi#getVersion()
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * @see HomeDeviceSpi#getName()
     */
    public String getName() {
        return name;
    }
    
    /**
     * Sets the device classes of the device to the given String array.
     * 
     * @param deviceClasses The new device classes.
     */
    protected abstract void setDeviceClasses(String[] deviceClasses);
    
    /**
     * Adds the given child UID to the list of the children of this device,
     * if it is not already there. 
     */
    void addChild(String childUID) {
        // The list is created lazily and holds each UID at most once.
        if (this.children == null) {
            this.children = new ArrayList();
        } else if (this.children.contains(childUID)) {
            return;
        }
        this.children.add(childUID);
   }
    
    /** Removes the given child UID of the list of the children of this device. */
    void removeChild(String childUID) {
        if (this.children == null) {
            return;
        }
        // The list goes back to null once the last child is removed, keeping the rule that an
        // empty list is never kept.
        if (this.children.remove(childUID) && this.children.size() == 0) {
            this.children = null;
        }
    }
    
    /**
     * Handles a call for updating device properties.
     * <P> All the following actions take place in the same order as below:
     * <OL>
     * <LI> calls handleProperties(),</LI>
     * <LI> calls persistentAdapter.storeHomeDevice(this) if the device was
     * added to a protocol adapter.</LI>
     * </OL>
     * @see HomeDeviceSpi#updateProperties(Map)
     */
    public void updateProperties(Map properties) {
        // The properties are handled first so that the stored state already holds the new values.
        handleProperties(properties);
        PersistentProtocolAdapter adapter = this.persistentAdapter;
        // A device not yet added to an adapter is updated in memory only and is not persisted.
        if (adapter != null) {
            adapter.storeHomeDevice(this);
        }       
    }
    
    /**
     * This hook method is called on updating properties by updateProperties().
     * After the execution of this method, the device will be stored.
     * <p>
     * By default no properties are handled. To update certain properties
     * of this device, this method has to be overridden.
     * @param properties The properties to be updated.
     */
    public  void handleProperties(Map properties) {
        // no properties supported by default
    }    
    
    /**
     * The implementation of this method has to return an array of 
     * DeviceClassObjectSpi objects, representing the device class
     * objects registered for the controlled device.
     * @see HomeDeviceSpi#getDeviceClassObjects()  
     */
    public abstract DeviceClassObjectSpi[] getDeviceClassObjects();
}
