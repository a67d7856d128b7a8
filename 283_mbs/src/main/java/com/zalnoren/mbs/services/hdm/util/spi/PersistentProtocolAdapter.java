package com.zalnoren.mbs.services.hdm.util.spi;

import com.zalnoren.mbs.impl.services.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class represents an abstract implementation of the HomeProtocolAdapter
 * that makes a protocol adapter and its devices persistent by means of a
 * PersistentHomeDeviceStorage. It keeps the controlled home devices together
 * with their parent-children relationships.
 * <P>
 * On loading the stored home devices for a certain protocol adapter the following
 * steps will be done by this class:
 * <UL>
 * <LI> calls the createHomeDevice() method for creating each home device</LI>
 * <LI> calls initPersistentHomeDevice() (sets to the home device its properties and parent)</LI>
 * <LI> calls homeDeviceAdded()</LI>
 * <LI> calls <em>hdaSpi.homeDeviceAdded()</em></LI>
 * </UL>
 * @see PersistentHomeDevice
 * @see PersistentHomeDeviceStorage
 */

public abstract class PersistentProtocolAdapter implements HomeProtocolAdapter {
    /** The syncronization object. */ 
    protected Object synch;
    /** The home device adding/removing events will be sent to this service. */
    protected HomeDeviceAdminSpi hdaSpi;
    /** The collection of controlled home devices, keyed by UID. */    
    protected Map homeDevices;
    /** The mask defining which properties of a home device are stored. */
    private int storageMask;
    /** The storage to report changes in. */
    private PersistentHomeDeviceStorage storage;
    /** A static value indicating a name property. */
    public static final int MASK_NAME            = 0x000001;
    /** A static value indicating a vendor property. */
    public static final int MASK_VENDOR          = 0x000002;
    /** A static value indicating a version property. */
    public static final int MASK_VERSION         = 0x000004;
    /** A static value indicating the device classes of the new object. */
    public static final int MASK_DEVICE_CLASSES  = 0x000008;
    /** A static value indicating the status property. */
    public static final int MASK_STATUS          = 0x000010; 
    /** A static value indicating the parent device UID property. */
    public static final int MASK_PARENT_UID      = 0x000020;
    /** A static value indicating a error property. */
    public static final int MASK_ERROR           = 0x000080;
    /** A static value indicating the custom properties of the new object. */
    public static final int MASK_PROPERTIES      = 0x000100;
    /** A static value indicating the type property. */
    public static final int MASK_TYPE            = 0x000200;
    /** A static value indicating all the properties of the new object. */
    public static final int MASK_ALL             = 0x0003FF;
    
    /**
     * Sets the mask defining which properties are stored when a home device
     * is stored. A mask that is not positive resets it to MASK_ALL; a mask
     * greater than MASK_ALL is rejected.
     * @param storeMask the mask defining which properties are to be stored.
     * @see PersistentHomeDeviceStorage
     */
    protected void setStorageMask(int storeMask) {
        // Zero or a negative value means "store everything". Example: 0x21 stores the name and the
        // parent UID, while 0x400 or above is rejected because it is greater than MASK_ALL.
        if (storeMask <= 0) {
            storeMask = MASK_ALL;
        } else if (storeMask > MASK_ALL) {
            Activator.throwIllegalArgumentException( "Invalid mask: 0x"
                    + Integer.toHexString(storeMask), "persistent.adapter");
        }
        this.storageMask = storeMask;
    }
    /**
     * Creates the adapter with the given storage. A null value means using
     * Activator.storage, i.e. the default storage.
     * @param storage The storage to be used to store the created and
     * deleted home devices for this adapter. 
     */
    protected PersistentProtocolAdapter(PersistentHomeDeviceStorage storage) {
        // A null storage falls back to the shared default, so every adapter always has a storage
        // to call.
        this.storage = (storage == null) ? Activator.storage : storage;
        storageMask = MASK_ALL;
        homeDevices = new HashMap();
        synch = new Object();
    }
    /**
     * Equivalent to PersistentProtocolAdapter(null) [sets the default storage
     * on creation].
     */
    protected PersistentProtocolAdapter() {
        this(null);
    }
    /**
     * Creates a home device from the given parameters by createHomeDevice()
     * and adds it to this adapter without sending an event.
     */
    public final HomeDeviceSpi addHomeDevice(Map properties) {
        PersistentHomeDevice homeDevice = createHomeDevice(properties); 
        // The Map form never notifies the HomeDeviceAdminSpi; only the two-argument call with
        // event true does.
        addHomeDevice(homeDevice, false);
        return homeDevice;
    }
    /**
     * Adds the given home device to this adapter. The sequence of actions
     * taking place is:
     * <OL>
     * <LI> checks that no device with the same UID exists and that the parent
     * device, if any, exists</LI>
     * <LI> stores the home device</LI>
     * <LI> registers the device and adds it to its parent's children</LI>
     * <LI> calls homeDeviceAdded()</LI>
     * <LI> if event is true, calls hdaSpi.homeDeviceAdded()</LI>
     * </OL>
     * If one of the last two calls fails, the adding is undone and the
     * exception is rethrown.
     * @param homeDevice the device to be added.
     * @param event whether the HomeDeviceAdminSpi is to be notified.
     */
    public final void addHomeDevice(PersistentHomeDevice homeDevice, boolean event) {

        String uid = homeDevice.getUID();
        PersistentHomeDevice parentDevice;

        PersistentProtocolAdapter adapter = this;
        synchronized (adapter.synch) {
            // The duplicate and parent checks come before any change, so a rejected device leaves
            // neither the storage nor the map touched.
            if (adapter.homeDevices.containsKey(uid)) {
                Activator.throwIllegalArgumentException(
                    "Device with the given UID already exists: "+uid, "persistent.adapter");
            }
            parentDevice = adapter.getParentDevice(homeDevice); // throws if the parent is missing
            // The device is persisted before it becomes visible in homeDevices; if storing throws,
            // nothing has been registered.
            adapter.storeHomeDevice(homeDevice);
            homeDevice.persistentAdapter = adapter;
            adapter.homeDevices.put(uid, homeDevice);
            if (parentDevice != null) {
                parentDevice.addChild(uid);
            }
            
            // notify this adapter
            try {
                // The adapter hook runs while the lock is still held, so an undo here cannot race
                // with other adds or removals.
                adapter.homeDeviceAdded(homeDevice);
            } catch (RuntimeException ex) {
                undoAddHomeDevice(uid, homeDevice, parentDevice, false);
                throw ex;
            } catch (Error er) {
                // undo before leaving the synchronized block
                undoAddHomeDevice(uid, homeDevice, parentDevice, false);
                throw er;
            } catch (Throwable th) {
                // undo before leaving the synchronized block
                undoAddHomeDevice(uid, homeDevice, parentDevice, false);
                // A checked Throwable is wrapped without its cause; only the message is kept.
                throw new RuntimeException(th.getMessage());
            }
        }
        
        // The admin notification runs outside the lock, so the undo below has to take the lock
        // again. Another thread may see the device for a short time before it is rolled back.
        if (event && hdaSpi != null) {
            try {
                hdaSpi.homeDeviceAdded(homeDevice);
            } catch (RuntimeException ex) {
                // undo with the synchronized block
                synchronized (adapter.synch) {
                    undoAddHomeDevice(uid, homeDevice, parentDevice, false);
                }
                throw ex;
            } catch (Error er) {
                // undo with the synchronized block
                synchronized (adapter.synch) {
                    undoAddHomeDevice(uid, homeDevice, parentDevice, false);
                }
                throw er;
            } catch (Throwable th) {
                // undo with the synchronized block
                synchronized (adapter.synch) {
                    undoAddHomeDevice(uid, homeDevice, parentDevice, false);
                }
                throw new RuntimeException(th.getMessage());
            }
        }
    }
    /**
     * Undoes the adding of a home device: removes it from its parent, from the
     * controlled devices and from the storage.
     */
    private void undoAddHomeDevice(String uid, PersistentHomeDevice homeDevice, PersistentHomeDevice parentDevice, boolean callRemove) {
        // remove this device from the parent
        if (parentDevice != null) {
            parentDevice.removeChild(uid);
        }
        // remove this device from the controlled devices
        homeDevices.remove(uid);
        // Failures while deleting from storage during an undo are ignored, so that the original
        // exception is the one rethrown.
        try {
            deleteHomeDevice(homeDevice);
        } catch (Throwable th1) {
        }
        if (callRemove) {
            try {
                homeDeviceRemoved(homeDevice);
            } catch (Throwable th) {
            }
        }
    }
    /**
     * This is a factory method which creates a single PersistentHomeDevice instance.
     * It is called by addHomeDevice(Map) with the given parameters and with
     * null when loading home devices from the storage.
     * 
     * @return A new created PersistentHomeDevice.
     */
    protected abstract PersistentHomeDevice createHomeDevice(Map properties);
    /**
     * Removes the given home device together with its children from this
     * adapter and from the storage. Does nothing if the device is not
     * controlled by this adapter. No event is sent.
     * @param homeDevice the home device to be removed.
     */
    public final void removeHomeDevice(HomeDeviceSpi homeDevice) {
        removeHomeDevice(homeDevice.getUID(), false, false);
    }
    /**
     * Removes the given home device together with its children from this
     * adapter and from the storage. Throws an exception if the device is not
     * controlled by this adapter. If event is true, hdaSpi.homeDeviceRemoved()
     * is called on success.
     */
    public final void removeHomeDevice(HomeDeviceSpi homeDevice, boolean event) {
        removeHomeDevice(homeDevice.getUID(), true, event);
    }
    /**
     * See above
     */
    private void removeHomeDevice(String deviceUID, boolean throwExceptionOnMissingDevice, boolean callRemoveOnSuccess) {
        boolean isRemoveChildSupported;
        // The check tests whether both bits of 0x14 are set in the supported operations;
        // removeChildren is given physically true when they are not both set.
        isRemoveChildSupported = ((getInfo().getOperations() & 0x14) != 0x14);

        PersistentHomeDevice homeDevice;
        
        PersistentProtocolAdapter adapter = this;
        synchronized (adapter.synch) {
            homeDevice = (PersistentHomeDevice) adapter.homeDevices.get(deviceUID);
            if (homeDevice == null) {
                if (throwExceptionOnMissingDevice) {
                    Activator.throwIllegalArgumentException(
                        "No such home device: "+deviceUID, "persistent.adapter");
                }
                return;
            }
            // Children are removed first, then the device is detached from its parent and deleted,
            // and only after that is the hook called, all under the lock.
            removeChildren(homeDevice, isRemoveChildSupported);
            removeFromParent(homeDevice);
            deleteHomeDevice(homeDevice);
            adapter.homeDevices.remove(deviceUID);
            
            adapter.homeDeviceRemoved(homeDevice);
        }
        // The field is read once into a local, so a concurrent setHomeDeviceAdminSpi(null) cannot
        // make it null between the check and the call.
        HomeDeviceAdminSpi hdaSpi = this.hdaSpi;

        // The admin notification is sent outside the lock, and only for the device itself;
        // children removed with it get no admin event.
        if (callRemoveOnSuccess && hdaSpi != null) {
            hdaSpi.homeDeviceRemoved(homeDevice);
        }
    }
    /**
     * Removes all devices assigned to this adapter: each top-level device is
     * removed together with its children and a removal event is sent.
     */
    public final void removeHomeDevices() {
        ArrayList devices;
        
        PersistentProtocolAdapter adapter = this;
        synchronized (adapter.synch) {
            // collect the top-level devices
            devices = new ArrayList(adapter.homeDevices.size());
            Iterator iter = adapter.homeDevices.values().iterator();
            while (iter.hasNext()) {
                PersistentHomeDevice homeDevice = (PersistentHomeDevice)iter.next();
                if (homeDevice.getParentUID() == null) {
                    devices.add(homeDevice.getUID());
                }
            }
        }
        // UIDs are collected under the lock but removed outside it, so each removal takes the lock
        // on its own and notifies outside it.
        int i = devices.size();
        while (--i >= 0) {
            removeHomeDevice((String)devices.get(i), false, true);
        }
    }
    /**
     * Sets the given HomeDeviceAdminSpi to be used by this adapter. If the
     * argument is not null, the stored home devices of this adapter are loaded
     * by calling the PersistentHomeDeviceStorage.load() method. If it is null,
     * the storage is unloaded and the controlled devices are cleared.
     * @see PersistentHomeDeviceStorage#load(PersistentProtocolAdapter)
     */
    public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi hdaSpi) {
        this.hdaSpi = hdaSpi;
        if (hdaSpi != null) {
            long time = 0;
            
            // Loading runs outside the lock; addDevicesFromStorage takes the lock itself and skips
            // UIDs that are already present.
            List devicesFromStorage = storage.load(this);
            if (devicesFromStorage != null) {
                addDevicesFromStorage(devicesFromStorage); // will not overwrite duplicate UID devices
            }
        } else {
            // Unloading clears the map without calling homeDeviceRemoved or notifying the admin.
            storage.unload(this);
            PersistentProtocolAdapter adapter = this;
            synchronized (adapter.synch) {
                adapter.homeDevices.clear();
            }
        }
    }
    /**
    * Adds the given child to the children of its parent device
    * (OR throw exception if there is no device with given parent UID).
    * @return The corresponding parent HomeDevice of the given child or null
    * if the child has no parent. 
    */
    public final PersistentHomeDevice addChildToParent(PersistentHomeDevice childDevice) {
        // getParentDevice throws if the parent UID is unknown, so the child is never attached to a
        // missing parent.
        PersistentHomeDevice parentDevice = getParentDevice(childDevice);
        if (parentDevice != null) {
            parentDevice.addChild(childDevice.getUID());
        }
        return parentDevice;
    }
    /**
     * Returns the parent device of the given child, or null if it has no
     * parent UID. Throws an exception if the parent device does not exist.
     */
    private PersistentHomeDevice getParentDevice(PersistentHomeDevice childDevice) {
        String parent = childDevice.getParentUID();
        if (parent != null) {
            PersistentHomeDevice parentDevice = getHomeDevice(parent);
            if (parentDevice == null) {
                Activator.throwIllegalArgumentException(
                    "No such parent device: "+parent, "persistent.adapter");
            }
            return parentDevice;
        } else {
            return null;
        }
    }
    /**
    * Removes the given child from its parent.<br>
    * If there is no parent to this child - method will do nothing.
    * The child is stored again if the storage mask contains MASK_PARENT_UID.
    * @return The parent HomeDevice on success or null if no such parent
    * device is available.
    */
    public final PersistentHomeDevice removeChildFromParent(PersistentHomeDevice childDevice) {
        String parent = childDevice.getParentUID();
        if (parent != null) {
            // The parent UID is cleared before storing, so the stored state no longer links the
            // child to the parent.
            childDevice.parentUID = null;
            if ((storageMask & MASK_PARENT_UID) != 0) {
                storeHomeDevice(childDevice);
            }
            
            PersistentHomeDevice parentDevice = getHomeDevice(parent);
            if (parentDevice != null) {
                parentDevice.removeChild(childDevice.getUID());
                return parentDevice;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * Removes the given child from the children of its parent device, if the
     * parent exists. The parent UID of the child is kept.
     */
    private void removeFromParent(PersistentHomeDevice childDevice) {
        String parent = childDevice.getParentUID();
        // The parent UID is kept because the device is being deleted, not re-parented.
        PersistentHomeDevice parentDevice = (parent == null) ? null : getHomeDevice(parent);
        if (parentDevice != null) {
            parentDevice.removeChild(childDevice.getUID());
        }
    }
    /**
    * Will not synchronize.
    * Recursively removes all children of the given device from the storage
    * and from the controlled devices. If physically is true,
    * homeDeviceRemoved() is also called for each removed child.
    */
    private void removeChildren(PersistentHomeDevice homeDevice, boolean physically) {
        List children = homeDevice.children;
        if (children == null) {
            return;
        }
        int size = children.size();
        // This runs without a lock; callers must already hold synch. Descendants are removed depth
        // first before the child itself.
        for (int i = 0; i < size; i++) {
            PersistentHomeDevice child = (PersistentHomeDevice) homeDevices.get(children.get(i));
            if (child != null) {
                removeChildren(child, physically);
                deleteHomeDevice(child);
                homeDevices.remove(child.uid);
                if (physically) {
                    homeDeviceRemoved(child);
                }
            }
        }
    }
    /**
     * Stores this home device.
     * @see #setStorageMask(int)
     */
    public final void storeHomeDevice(PersistentHomeDevice device) {
        storage.storeHomeDevice(this, device, storageMask);
    }
    
    /**
     * Calls deleteHomeDevice() on the storage with the given device.
     * @see PersistentHomeDeviceStorage#deleteHomeDevice(PersistentProtocolAdapter, HomeDeviceSpi)
     * @param device The device to be deleted from the storage.
     */    
    private void deleteHomeDevice(HomeDeviceSpi device) {
        storage.deleteHomeDevice(this, device);
    }
    
    /**
     * Initializes the properties of the given persistentDevice with the 
     * ones of the given device.
     * @param persistentDevice The device to set the properties of the 
     * other one to.
     * @param device The device the properties of which will be set to
     * the persistent one. 
     */
    private void initPersistentHomeDevice(PersistentHomeDevice persistentDevice,
            ExternalizableHomeDevice device) {

        persistentDevice.uid = device.getUID();
        persistentDevice.name = device.getName();
        persistentDevice.type = device.getType();
        persistentDevice.vendor = device.getVendor();
        persistentDevice.version = device.getVersion();
        persistentDevice.parentUID = device.getParentUID();
        persistentDevice.error = device.getError();
        persistentDevice.status = device.getStatus();
        // The link is made only if the parent was loaded earlier; a child that comes before its
        // parent in the list is not added to the parent's children.
        if (persistentDevice.parentUID != null) {
            PersistentHomeDevice parent = getHomeDevice(persistentDevice.parentUID);
            if (parent != null) {
                parent.addChild(persistentDevice.uid);
            }
        }
        persistentDevice.properties = device.getProperties();
        String[] deviceClasses = device.getDeviceClasses();
        // setDeviceClasses is skipped for null, so the factory defaults stay in place.
        if (deviceClasses != null) {
            persistentDevice.setDeviceClasses(deviceClasses);
        }
    }
    /**
     * Called when a home device was added to this protocol adapter, before
     * the HomeDeviceAdminSpi is notified.
     * @param homeDevice The newly added home device. 
     */
    protected void homeDeviceAdded(PersistentHomeDevice homeDevice) {
        // default impl - overridable
    }
    /**
     * Called when a home device was removed from this protocol adapter, before
     * the HomeDeviceAdminSpi is notified.
     * @param homeDevice The home device being removed. 
     */
    protected void homeDeviceRemoved(PersistentHomeDevice homeDevice) {
        // default impl - overridable
    }
    /**
     * Returns the home device with the given UID or null.
     * @param uid The UID of the needed device.
     * @return The home device having the given UID or null.
     */
    public final PersistentHomeDevice getHomeDevice(String uid) {
        PersistentProtocolAdapter adapter = this;
        synchronized (adapter.synch) {
            return (PersistentHomeDevice)adapter.homeDevices.get(uid);
        }
    }
    /**
     * Calls the storeProperty() method of the adapter's 
     * PersistentHomeDeviceStorage adding a key value property pair.
     * 
     * @param key The property key.
     * @param value The property value.
     * 
     * @see PersistentHomeDeviceStorage#storeProperty(
     *          PersistentProtocolAdapter, String[], String)
     */
    public final void storeProperty(String[] key, String value) {
        storage.storeProperty(this, key, value);
    }
    /**
     * Calls the loadProperty() method of the adapter's 
     * PersistentHomeDeviceStorage using the key to fetch
     * the value of a property.
     * 
     * @param key The property key.
     * 
     * @return The value stored for the key.
     * @see PersistentHomeDeviceStorage#loadProperty(
     *          PersistentProtocolAdapter, String[])
     */
    public final String loadProperty(String[] key) {
        return storage.loadProperty(this, key);
    }
    /**
     * Adds the given ExternalizableHomeDevices loaded from the storage.
     * Devices whose UID is already controlled are skipped. For each added
     * device homeDeviceAdded() and hdaSpi.homeDeviceAdded() are called;
     * failures are logged.
     */
    public final void addDevicesFromStorage(List devicesFromStorage) {

        PersistentProtocolAdapter adapter = this;
        synchronized (adapter.synch) {
            int size = devicesFromStorage.size();
            for (int i = 0; i < size; i++) {
                ExternalizableHomeDevice device = (ExternalizableHomeDevice) devicesFromStorage.get(i);
                
                // Devices already present win over stored ones with the same UID.
                if (!adapter.homeDevices.containsKey(device.getUID())) {
                    try {
                        // The factory is called with null for stored devices, so createHomeDevice
                        // must accept a null map.
                        PersistentHomeDevice persistentDevice = createHomeDevice(null);
                        // This does not store the added device
                        initPersistentHomeDevice(persistentDevice, device);
                        persistentDevice.persistentAdapter = adapter;
                        
                        adapter.homeDevices.put(persistentDevice.getUID(), persistentDevice);
                        // A failing adapter hook is only logged, and the device stays registered.
                        try {
                            homeDeviceAdded(persistentDevice);
                        } catch (Throwable ex1) {
                            Log.errorPersistent(
                                    "Exception adding device from storage: "+
                                    persistentDevice.getUID(), ex1);
                        }
                        try {
                            // If the admin rejects the device, only that device is rolled back.
                            // The storage is left untouched, so the device is loaded again next
                            // time, and loading continues with the rest.
                            hdaSpi.homeDeviceAdded(persistentDevice);
                        } catch (Throwable th) {
                            // undo the added-to-container operation for this device only
                            undoAddHomeDeviceFromStorage(persistentDevice);
                            // The rethrown Throwable is caught by the outer handler right away, so
                            // it is only logged and never leaves this method.
                            throw th;
                        }
                    } catch (Throwable th1) {
                        Log.errorPersistent(th1.getMessage(), th1);
                    }
                }
            }
        }
    }
    /**
     * Calls the internal homeDevices container remove and adapter's
     * homeDeviceRemoved() as above.
     */
    private void undoAddHomeDeviceFromStorage(PersistentHomeDevice homeDevice) {
        // remove this device from the controlled devices
        homeDevices.remove(homeDevice.getUID());
        try {
            // Unlike undoAddHomeDevice, this does not delete from storage or detach from the
            // parent.
            homeDeviceRemoved(homeDevice);
        } catch (Throwable th) {
        }
    }
    /**
     * Sets the given status to the parent device and to each of its children.
     * Each updated device is stored if the storage mask contains MASK_STATUS,
     * and hdaSpi.homeDeviceStatusChanged() is called for it if a
     * HomeDeviceAdminSpi is set.
     * @param parentDevice The main device which states were updated.
     * @param status The new status of the parent and its children.
     */
    public final void updateParentAndChildrenDeviceStatuses(PersistentHomeDevice parentDevice, int status) {
        if (parentDevice == null) {
            Activator.throwIllegalArgumentException("The parentDevice is null", "persistent.adapter");
        }
        HomeDeviceAdminSpi hdaSpi = this.hdaSpi;
        
        // The mask is read once, so all devices in this update use the same decision.
        boolean isStatusStored = (storageMask & MASK_STATUS) != 0;
        
        parentDevice.status = status;
        if (isStatusStored) {
            storeHomeDevice(parentDevice);
        }
        if (hdaSpi != null) {
            hdaSpi.homeDeviceStatusChanged(parentDevice, status, parentDevice.getError(), false);
        }

        // Only direct children are updated, not grandchildren. The map is read without synch.
        String[] children = parentDevice.getChildUIDs();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                PersistentHomeDevice childDevice = (PersistentHomeDevice) homeDevices.get(children[i]);
                if (childDevice != null) {
                    childDevice.status = status;
                    if (isStatusStored) {
                        storeHomeDevice(childDevice);
                    }
                    if (hdaSpi != null) {
                        hdaSpi.homeDeviceStatusChanged(childDevice, status, childDevice.getError(), false);
                    }
                }
            }
        }
        // else parent has no children - do nothing
    }
    /**
     * A default implementation of this method that does nothing. Derived
     * adapters that need to search for devices may override this method.
     * 
     * @param searchProperties Specifies the search to be performed.
     */
    public void searchHomeDevices(Map searchProperties) {
        // NOT SUPPORTED BY DEFAULT
    }

    public abstract ProtocolAdapterInfo getInfo();
}
