/*
 * Takes device notifications from one protocol adapter and applies them to the device manager on a
 * separate admin thread. Most notifications go through three steps: a public entry that, when
 * BaseSecurity.hasSecurity() holds, goes through the security implementation's privileged call; a
 * ...Secure method that checks arguments, drops the notice while the platform is stopping and
 * queues a HomeDeviceAdminSpiCall taken from the pool; and an overload taking that call, run by
 * the admin thread, which rechecks and applies the change through the manager. Removal and
 * invalidation can block the adapter's thread until done. Metadata lookups answer directly without
 * queuing.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.DAPropertyArray;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectInternal;
import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceManager;
import com.zalnoren.mbs.impl.services.da.internal.devices.SpiTaskAdmin;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeDeviceAdminSpiCallPool;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

import java.util.Map;
import java.util.Set;

/*
 * Implements HomeDeviceAdminSpi and queues the SPI notifications
 * of a protocol adapter to its admin thread.
 */
public class AdminSpiImpl implements HomeDeviceAdminSpi, SpiTaskAdmin {

    // Admin thread of the current service
    private HomeDeviceAdminSpiThread admin;

    // HDMSpiDeviceManager to get access to the device manager
    private HDMSpiDeviceManager manager;
    
    // Adapter of current admin impl
    private AdapterSpiInternal adapterSpi;
    
    // Name of the adapter of the current admin impl
    private String adapterName;
    
    // Protocol adapter currently being added
    private ProtocolAdapterAddingElement addingAdapter;

    // pool of admin calls, to reduce amount of objects created
    private HomeDeviceAdminSpiCallPool adminSpiCallsPool;

    /**
     * The call pool is created before the admin thread because the thread is constructed with it
     * and shares it with the queuing methods. addingAdapter starts as null, so no device marking
     * happens until trackAddingAdapter sets an element.
     */
    public AdminSpiImpl(Activator activator, HDMSpiDeviceManager deviceManager, AdapterSpiInternal adapter, String adapterName) {
        manager = deviceManager;
        adapterSpi = adapter;
        this.adapterName = adapterName;
        addingAdapter = null;
        adminSpiCallsPool = new HomeDeviceAdminSpiCallPool();
        admin = new HomeDeviceAdminSpiThread(activator, this, this.adapterName, adminSpiCallsPool);
    }

    /**
     * Closes the admin thread first and then tells any tracked adding element that this admin is
     * closed.
     */
    public void close() {
        admin.close();
        // The field is read once into a local, so a concurrent trackAddingAdapter(null) between
        // the null check and the closed() call cannot cause a NullPointerException.
        ProtocolAdapterAddingElement l_addingAdapter = addingAdapter;
        if (l_addingAdapter != null) {
            l_addingAdapter.closed();
        }
    }

    // Integer instances
    private static Integer integerModeKnown = new Integer(1);
    /**
     * Shared with integerModeKnown by getMode, so the two common modes are boxed without a new
     * object per notification.
     */
    private static Integer integerModeAnnounced = new Integer(2);

    /**
     * Boxes a mode for the privileged call, which takes objects. Modes 1 and 2 return the shared
     * static instances, so getMode(2) returns integerModeAnnounced each time. Any other value, for
     * example 3, gets a fresh Integer.
     */
    private static Integer getMode(int mode) {
        switch (mode) {
            case 1:
                return integerModeKnown;
            case 2:
                return integerModeAnnounced;
            default:
                return new Integer(mode);
        }
    }

   /**
    * One-argument form of the adapter interface; it adds the device with mode 1.
    */
   public void homeDeviceAdded(HomeDeviceSpi deviceSpi) {
        homeDeviceAdded(deviceSpi, 1);
    }
   
    /**
     * With security active the mode is boxed by getMode and handed to the privileged call together
     * with this object, and the method returns there. The public
     * homeDeviceAddedSecure(HomeDeviceSpi, Integer) exists for that path. Without security the
     * private int overload runs directly on the adapter's thread.
     */
    public void homeDeviceAdded(HomeDeviceSpi deviceSpi, int mode) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DEVICE_ADDED, this, deviceSpi, getMode(mode));
            return;
        }
        homeDeviceAddedSecure(deviceSpi, mode);
    }

    /**
     * Called through the privileged call of the security implementation. Mode should be Integer instance.
     */
    public void homeDeviceAddedSecure(HomeDeviceSpi deviceSpi, Integer mode) {
        // Unboxes and forwards to the private overload, so both paths share one body. A null mode
        // would fail here with a NullPointerException before any validation.
        homeDeviceAddedSecure(deviceSpi, mode.intValue());
    }

    /**
     * Runs on the adapter's thread and only queues work; the device reaches the manager later in
     * homeDeviceAdded(HomeDeviceAdminSpiCall).
     */
    private void homeDeviceAddedSecure(HomeDeviceSpi deviceSpi, int mode) {
        // Null devices are reported through Utility.throwIllegalArgumentException. The return
        // after it keeps the method from going on if that utility returns without throwing.
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' adds 'null' HomeDeviceSpi", HDMSpiLog.DEVICES);
            return;
        }
        // Checked before a call is taken from the pool, so a stopping platform takes no pooled
        // object and queues nothing.
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' of adapter '" + adapterName
                        + "' will not be added to the Device Access");
            }
            return;
        }
        // The pool hands out a call holding the device, the mode and the kind code 1, which tells
        // it apart from the other kinds queued by this class.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, mode, 1);
        // Read once so that the mark and a possible unmark below address the same element, even if
        // trackAddingAdapter replaces the field meanwhile.
        ProtocolAdapterAddingElement l_addingAdapter = addingAdapter;
        // mark the device as being added while the adapter is being added
        if (l_addingAdapter != null) {
            // Marking happens before queuing. If it came after, the admin thread could already
            // have processed the call and unmarked the device, and the late mark would then stay
            // behind.
            l_addingAdapter.markDevice(deviceSpi);
        }
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (l_addingAdapter != null) {
            // The call never reaches the admin thread, so nothing else would undo the mark set
            // above.
            l_addingAdapter.unmarkDevice(deviceSpi);
        }
        // The pooled call is not released on this failure path.
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be added to the Device Access. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    // executed by the admin thread
    public void homeDeviceAdded(HomeDeviceAdminSpiCall call) {
        // Admin-thread half of device addition. The adding element is fetched again from
        // manager.getNotifyAdapter by adapter name instead of from the field. Each early return
        // and each thrown RuntimeException or Error unmarks the device, so a mark set at queue
        // time does not outlive a call that added nothing. On success the mark is left untouched
        // here.
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        ProtocolAdapterAddingElement l_addingAdapter = manager.getNotifyAdapter(adapterName); 
        // Rechecked because the platform may have begun stopping between queuing and execution.
        if (manager.getDA().isPlatformStopping()) {
            if (l_addingAdapter != null) {
                l_addingAdapter.unmarkDevice(deviceSpi);
            }
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' of adapter '" + adapterName
                        + "' will not be added to the Device Access");
            }
            return;
        }
        // the protocol adapter may already be unregistered
        if (!manager.hasProtocolAdapter(adapterName)) {        	
        	if (l_addingAdapter != null) {
                l_addingAdapter.unmarkDevice(deviceSpi);
            }
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be added to the Device Access. The protocol adapter '" +
                        adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
            }
            return;
        }
        // The mode stored at queue time, 1 for the one-argument homeDeviceAdded, is passed
        // unchanged to manager.deviceAdded.
        int mode = call.getMode();
        try {
        	// copy and check properties
	        Map<String, String> props = deviceSpi.getProperties();
	        // A null map and an empty map both yield null, so deviceAdded never sees an empty
	        // property array. A non-empty map goes through getCorrectDeviceSpiProperties with the
	        // device UID, adapter name and adapter, which returns the checked copy used from here
	        // on.
	        DAPropertyArray<String> propsCopy = props == null || props.size() == 0 ? null : manager.getCorrectDeviceSpiProperties(deviceSpi.getUID(), props, adapterName, adapterSpi, false, true);
	
	        // Tags and attributes stay null unless the device also implements FunctionalItem.
	        Set<String> deviceSpiTags = null;
	        DAPropertyArray<Object> deviceSpiAttributes = null;  
			if (deviceSpi instanceof FunctionalItem) {
				FunctionalItem deviceSpiItem = (FunctionalItem) deviceSpi;
				String spiUID = deviceSpi.getUID();
				// Both helpers get the device UID and adapter name, and the attribute helper also
				// gets the DA core from the manager.
				deviceSpiTags = HDMSpiUtility.getSpiTags(deviceSpiItem, true, spiUID, null, adapterName);
				deviceSpiAttributes = HDMSpiUtility.getSpiAttributes(manager.getDA(), deviceSpiItem, true, spiUID, null, adapterName);
			}        
	            
	        // Name, vendor, version and type are read from the device now, on the admin thread,
	        // not at queue time. A change the adapter made between queuing and execution is
	        // therefore what gets added.
	        manager.deviceAdded(adapterSpi, adapterName, deviceSpi, deviceSpi.getName(), deviceSpi.getVendor(), deviceSpi.getVersion(), deviceSpi.getType(), propsCopy, deviceSpiTags, deviceSpiAttributes, mode);
        }
        catch (RuntimeException ex) {
        	// Undo the mark and rethrow, so the failure still reaches the admin thread.
        	if (l_addingAdapter != null) {
        		l_addingAdapter.unmarkDevice(deviceSpi);
        	}
        	throw ex;
        }
        catch (Error er) {
        	// Same handling for Errors, so that even an OutOfMemoryError or similar does not leave
        	// the device marked.
        	if (l_addingAdapter != null) {
        		l_addingAdapter.unmarkDevice(deviceSpi);
        	}
        	throw er;
        }
    }
    
    // track the protocol adapter whose devices are currently being added
    public void trackAddingAdapter(ProtocolAdapterAddingElement l_addingAdapter) {
    	// Set by the code adding the adapter and cleared by passing null. It only affects
    	// homeDeviceAddedSecure calls made afterwards; calls already queued are not affected.
    	addingAdapter = l_addingAdapter;
    }

    /**
     * Security routing as in homeDeviceAdded; the privileged call gets no mode.
     */
    public void homeDeviceRemoved(HomeDeviceSpi deviceSpi) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DEVICE_REMOVED, this, deviceSpi);
            return;
        }
        homeDeviceRemovedSecure(deviceSpi);
    }
    
    /**
     * Unlike addition, removal can block the adapter's thread until the admin thread has removed
     * the device.
     */
    public void homeDeviceRemovedSecure(HomeDeviceSpi deviceSpi) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' removes 'null' HomeDeviceSpi", HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' of adapter '" + adapterName
                        + "' will not be removed from the Device Access");
            }
            return;
        }
        // if there is an active adapter call, do not wait for the execution
        boolean isAsync = manager.hasAdapterCall(adapterName);
        // Removal calls carry kind code 2 and no mode.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, 2);
        call.setAsync(isAsync);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
        	// In the asynchronous case this method neither waits for nor releases the call after
        	// queuing.
        	if (isAsync) {
        		return;
        	}
			// Blocks until the admin thread has run the call. Only after that is the call given
			// back to the pool, so the admin thread never works on a call that was already reused.
			call.waitExecution();
    		adminSpiCallsPool.release(call);
			return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            // As in addition, a call that could not be queued is not released.
            HDMSpiLog.debugDevices("HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be removed from the Device Access. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Runs on the admin thread. Removal goes straight to manager.deviceRemoved with the device UID
     * and without looking the device up under the manager lock here.
     */
    public void homeDeviceRemoved(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' of adapter '" + adapterName
                        + "' will not be removed from the Device Access");
            }
            return;
        }
        // note: no synchronization on global lock when not necessary
        manager.deviceRemoved(adapterSpi, adapterName, deviceSpi.getUID());
    }

    /**
     * Security routing for a device class object that the adapter has added to one of its devices.
     */
    public void deviceClassObjectAdded(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DCO_ADDED, this, deviceSpi, dco);
            return;
        }
        deviceClassObjectAddedSecure(deviceSpi, dco);
    }

    /**
     * Both the device and the device class object must be non-null. The stopping check comes after
     * these checks, so null arguments are reported even while the platform stops.
     */
    public void deviceClassObjectAddedSecure(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco) {        
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' adds DeviceClassObjectSpi to 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (dco == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' adds 'null' DeviceClassObjectSpi to HomeDeviceSpi '" + 
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and device class object '" + dco.getDeviceClass() + "' will not be added to HomeDeviceSpi '" +
                        deviceSpi.getUID() + "' of adapter '" + adapterName + '\'');
            }
            return;
        }
        // Kind code 3; the call carries the device and the device class object.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, dco, 3);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Device class object '" + dco.getDeviceClass() + "' will not be added to HomeDeviceSpi '" + deviceSpi.getUID() + 
                    "'. The protocol adapter '" + adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }

    /**
     * Runs on the admin thread. One element object holds the manager, adapter, adapter name,
     * device and device class object. It is first handed to the device manager, with this object
     * as the task admin, and then initialized through the static DeviceManager method, so
     * initialization happens after the element has been registered.
     */
    public void deviceClassObjectAdded(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        DeviceClassObjectSpi dco = call.getDeviceClassObjectSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and device class object '" + dco.getDeviceClass() + "' will not be added to HomeDeviceSpi '" +
                        deviceSpi.getUID() + "' of adapter '" + adapterName + '\'');
            }
            return;
        }

        DeviceClassObjectSpiAddedElementImpl dcoSPIAddedElement = new DeviceClassObjectSpiAddedElementImpl(manager, adapterSpi, adapterName, deviceSpi, dco);
       
        DeviceManager deviceManager = manager.getDeviceManager();
        deviceManager.deviceClassObjectSpiAdded(this, dcoSPIAddedElement);
        
        DeviceManager.initializeAddedDeviceClassObject(dcoSPIAddedElement);
    }

    /**
     * Security routing for removal of a device class object.
     */
    public void deviceClassObjectRemoved(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DCO_REMOVED, this, deviceSpi, dco);
            return;
        }
        deviceClassObjectRemovedSecure(deviceSpi, dco);
    }

    /**
     * Validated in the same order as addition: device, then device class object, then platform
     * stopping.
     */
    public void deviceClassObjectRemovedSecure(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco) {        
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' removes DeviceClassObjectSpi of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (dco == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' removes 'null' DeviceClassObjectSpi of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and device class object '" + dco.getDeviceClass() + "' will not be removed from HomeDeviceSpi '" +
                        deviceSpi.getUID() + "' of adapter '" + adapterName + '\'');
            }
            return;
        }
        // Kind code 4. Unlike device removal, this call is queued without waiting.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, dco, 4);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Device class object '" + dco.getDeviceClass() + "' will not be removed from HomeDeviceSpi '" + deviceSpi.getUID() +
                    "'. The protocol adapter '" + adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }

    /**
     * Runs on the admin thread. The removal element is passed to the device manager, and the
     * device state is then recomputed from the remaining device class objects.
     */
    public void deviceClassObjectRemoved(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        DeviceClassObjectSpi dco = call.getDeviceClassObjectSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and device class object '" + dco.getDeviceClass() + "' will not be removed from HomeDeviceSpi '" +
                        deviceSpi.getUID() + "' of adapter '" + adapterName + '\'');
            }
            return;
        }
        
        DeviceClassObjectSpiRemovedElementImpl dcoSpecElement = new DeviceClassObjectSpiRemovedElementImpl(manager, adapterSpi, adapterName, deviceSpi, dco);
       
        DeviceManager deviceManager = manager.getDeviceManager();
        deviceManager.deviceClassObjectSpiRemoved(this, dcoSpecElement);
        
        // update the state of the device after the removal
        HomeDeviceSpiImpl deviceSpiImpl = dcoSpecElement.getHomeDeviceSpiInternal();
        // No device was found for the removed object, so there is no state to update.
        if (deviceSpiImpl == null) {
        	return;
        }
        // Re-evaluates initialization and then online state, in that order, after the object is
        // gone.
        deviceSpiImpl.dcoInitialized(null, true);
        deviceSpiImpl.dcoOnline();
    }

    /**
     * Defaults hasToForceEvent to false.
     */
    public void deviceClassObjectPropertyChanged(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco, String property, Object value) {
        deviceClassObjectPropertyChanged(deviceSpi, dco, property, value, false);
    }

    /**
     * Defaults isPending to false. All three property-change overloads end in the six-argument
     * form.
     */
    public void deviceClassObjectPropertyChanged(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco, String property, Object value, boolean hasToForceEvent) {
        deviceClassObjectPropertyChanged(deviceSpi, dco, property, value, false, hasToForceEvent);
    }
    
    /**
     * The privileged call has the same shape as the one for status changes; here its final int
     * slot, which status changes use for the status, is filled with -1.
     */
    public void deviceClassObjectPropertyChanged(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco, String property, Object value, boolean isPending, boolean hasToForceEvent) {
        if (BaseSecurity.hasSecurity()) {            
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DCO_PROPERTY_CHANGED, this, deviceSpi, dco, property, value, isPending, hasToForceEvent, -1);
            return;
        }
        deviceClassObjectPropertyChangedSecure(deviceSpi, dco, property, value, isPending, hasToForceEvent);
    }

    /**
     * The device, device class object and property name must be non-null. The value is not
     * checked, so a null value is queued and passed on as it is.
     */
    public void deviceClassObjectPropertyChangedSecure(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco, String property, Object value, boolean isPending, boolean hasToForceEvent) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device class object property of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        DACore da = manager.getDA();
        if (dco == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes property of 'null' DeviceClassObjectSpi of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (property == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device class object 'null' property of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }

        if (da.isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and device class object property '" + property + "' of device class '" + dco.getDeviceClass() +
                        "' will not be changed for HomeDeviceSpi '" + deviceSpi.getUID() + "' of adapter '" + adapterName + '\'');
            }
            return;
        }
        // Kind code 5; the call stores all of the change's arguments, so the admin thread sees
        // them exactly as given.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, dco, property, value, isPending, hasToForceEvent, 5);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Device class object property '" + property + "' of device class '" + dco.getDeviceClass() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }

    /**
     * Runs on the admin thread. Lookups happen under the manager's lock, while the change itself
     * is applied after the lock is released.
     */
    public void deviceClassObjectPropertyChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        DeviceClassObjectSpi dco = call.getDeviceClassObjectSpi();
        String property = call.getPropertyName();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and device class object property '" + property + "' of device class '" + dco.getDeviceClass() +
                        "' will not be changed for HomeDeviceSpi '" + deviceSpi.getUID() + "' of adapter '" + adapterName + '\'');
            }
            return;
        }
        
        HomeDeviceSpiImpl deviceSpiImpl = null;
        DeviceClassObjectSpiImpl dcoSpiImpl = null;
        
        // isClosed is checked inside the same lock as the lookup, so a manager closed meanwhile
        // drops the change.
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            // Resolves the adapter's device object to the manager's HomeDeviceSpiImpl and then to
            // its device class object. Either step can yield null, which leaves dcoSpiImpl null.
            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
            dcoSpiImpl = deviceSpiImpl == null ? null : deviceSpiImpl.getDeviceClassObject(dco);       	
        }
            
        // the device or its device class object may already be removed
        if (dcoSpiImpl == null) {
        	return;
        }

        Object value = call.getPropertyValue();
        boolean isPending = call.isPending();
        boolean hasToForceEvent = call.hasToForceEvent();
        
        // The device class object applies the change itself. Only a true result leads to the
        // further propagation below; false ends the call here.
        boolean hasNoCacheProperty = dcoSpiImpl.propertyChanged(property, value, hasToForceEvent, isPending);
        if (hasNoCacheProperty) {
            DeviceClassObjectInternal dcoInternal = dcoSpiImpl.getDeviceClassObjectInternal();
            // Without an internal device class object, the change goes no further than the device
            // class object.
            if (dcoInternal != null) {
            	DeviceManager deviceManager = manager.getDeviceManager();
            	// The hook may replace the value, and the replaced value is what both the device
            	// manager and the source notification then receive.
            	value = deviceManager.modifyPropertyHook(dcoInternal, property, value);
            	deviceManager.dcoPropertyChanged(dcoInternal, property, value, null, false, isPending);
                manager.sourceDCOPropertyChanged(dcoSpiImpl, property, value);
            }
        }
    }

    /**
     * Argument order differs from the method's: error comes first, hasToRefresh and false take the
     * boolean slots, and the status goes in the final int slot.
     */
    public void homeDeviceStatusChanged(HomeDeviceSpi deviceSpi, int status, HomeDeviceError error, boolean hasToRefresh) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DEVICE_STATUS_CHANGED, this, deviceSpi, error, null, null, hasToRefresh, false, status);
            return;
        }
        homeDeviceStatusChangedSecure(deviceSpi, status, error, hasToRefresh);
    }

    /**
     * Checks that the error fits the status before queuing.
     */
    public void homeDeviceStatusChangedSecure(HomeDeviceSpi deviceSpi, int status, HomeDeviceError error, boolean hasToRefresh) {        
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        // any status is possible, but the error must match it
        switch (status) {
            case 1:
                if (error == null) {
                    Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of HomeDeviceSpi '" +
                            deviceSpi.getUID() + "' to offline without error", HDMSpiLog.DEVICES);
                }
                break;
            case 2:
                if (error != null && error.getCode() != 2007) {
                    Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of HomeDeviceSpi '" +
                            deviceSpi.getUID() + "' to online with error different from " + 2007 + " (HomeDeviceError.DEVICE_COMMUNICATION_ERROR)",
                            HDMSpiLog.DEVICES);
                }
                break;
            case 5:
                if (error != null) {
                    Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of HomeDeviceSpi " +
                            deviceSpi.getUID() + "' to initializing with error", HDMSpiLog.DEVICES);
                }
                break;
            case 6:
                if (error == null) {
                    Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of HomeDeviceSpi '" + deviceSpi.getUID() +
                            "' to not configured without error", HDMSpiLog.DEVICES);
                }
                break;
            case 7:
                if (error != null) {
                    Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of HomeDeviceSpi '" +
                            deviceSpi.getUID() + "' to removing with error", HDMSpiLog.DEVICES);
                }
                break;
            case 8:
                if (error != null) {
                    Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device status of HomeDeviceSpi '" +
                            deviceSpi.getUID() + "' to firmware updating with error", HDMSpiLog.DEVICES);
                }
                break;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device status of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 6; status, error and refresh flag travel in the call.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, status, error, hasToRefresh, 6);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Home device status of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Runs on the admin thread. The device is looked up under the manager lock and dropped if the
     * manager is closed or the device is no longer known.
     */
    public void homeDeviceStatusChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device status of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        HomeDeviceSpiImpl deviceSpiImpl;
        int status = call.getHomeDeviceStatus();
        
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
        }

        if (deviceSpiImpl == null) {
            return;
        }
        HomeDeviceError error = call.getHomeDeviceError();
        boolean hasToRefresh = call.hasToRefresh();
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("The protocol adapter '" + adapterName + "' start changing device status of HomeDeviceSpi '" + deviceSpi.getUID() + "' to " +
                    HDMSpiUtility.getStatusString(status, error) + " and device refresh will " + (hasToRefresh ? "" : "not ") + "be forced");
        }        
        // Applied outside the lock. The null and false arguments are passed the same way by the
        // name, vendor, version and type handlers below.
        manager.setDeviceSpiStatus(deviceSpiImpl, null, status, error, hasToRefresh, false);
    }
    
    /**
     * Security routing for a name change; the name, vendor, version and type handlers all follow
     * this pattern.
     */
    public void homeDeviceNameChanged(HomeDeviceSpi deviceSpi, String name) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_NAME_CHANGED, this, deviceSpi, name);
            return;
        }
        homeDeviceNameChangedSecure(deviceSpi, name);
    }

    /**
     * A null name is rejected; an empty string is not checked here.
     */
    public void homeDeviceNameChangedSecure(HomeDeviceSpi deviceSpi, String name) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device name of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (name == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device name to 'null' of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'name' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 9; the name is stored in the call and read back on the admin thread through
        // getPropertyName.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, name, 9);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Home device property 'name' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Admin-thread name change: lookup under the manager lock, then setDeviceSpiName outside it.
     */
    public void homeDeviceNameChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'name' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        
        HomeDeviceSpiImpl deviceSpiImpl;
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
        }
            
        if (deviceSpiImpl == null) {
            return;
        }
        
        // The new name comes from the call's property-name slot, where the pool stored it.
        manager.setDeviceSpiName(deviceSpiImpl, null, call.getPropertyName(), false);
    }

    /**
     * Security routing for a vendor change.
     */
    public void homeDeviceVendorChanged(HomeDeviceSpi deviceSpi, String vendor) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_VENDOR_CHANGED, this, deviceSpi, vendor);
            return;
        }
        homeDeviceVendorChangedSecure(deviceSpi, vendor);
    }

    /**
     * Same checks as the name change, applied to the vendor string.
     */
    public void homeDeviceVendorChangedSecure(HomeDeviceSpi deviceSpi, String vendor) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device hardware vendor name of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (vendor == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device hardware vendor name to 'null' of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'vendor' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 7; the vendor string is stored in the call's property-name slot.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, vendor, 7);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Home device property 'vendor' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Admin-thread vendor change: same lookup steps as the name change.
     */
    public void homeDeviceVendorChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'vendor' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        
        HomeDeviceSpiImpl deviceSpiImpl;
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
        }
            
        if (deviceSpiImpl == null) {
            return;
        }
        
        // Reads the vendor back from the call's property-name slot.
        manager.setDeviceSpiVendor(deviceSpiImpl, null, call.getPropertyName(), false);
    }


    /**
     * Security routing for a version change.
     */
    public void homeDeviceVersionChanged(HomeDeviceSpi deviceSpi, String version) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_VERSION_CHANGED, this, deviceSpi, version);
            return;
        }
        homeDeviceVersionChangedSecure(deviceSpi, version);
    }

    /**
     * Same checks as the name change, applied to the version string.
     */
    public void homeDeviceVersionChangedSecure(HomeDeviceSpi deviceSpi, String version) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device hardware version of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (version == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device hardware version to 'null' of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'version' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 8; the version string is stored in the call's property-name slot.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, version, 8);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Home device property 'version' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Admin-thread version change: same lookup steps as the name change.
     */
    public void homeDeviceVersionChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'version' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        
        HomeDeviceSpiImpl deviceSpiImpl;
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
        }
            
        if (deviceSpiImpl == null) {
            return;
        }
        
        // Reads the version back from the call's property-name slot.
        manager.setDeviceSpiVersion(deviceSpiImpl, null, call.getPropertyName(), false);
    }
    
    /**
     * Security routing for a type change.
     */
    public void homeDeviceTypeChanged(HomeDeviceSpi deviceSpi, String type) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_TYPE_CHANGED, this, deviceSpi, type);
            return;
        }
        homeDeviceTypeChangedSecure(deviceSpi, type);
    }

    /**
     * Same checks as the name change, applied to the type string.
     */
    public void homeDeviceTypeChangedSecure(HomeDeviceSpi deviceSpi, String type) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device type of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (type == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device type to 'null' of HomeDeviceSpi '" +
                    deviceSpi.getUID() + '\'', HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'type' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 10; the type string is stored in the call's property-name slot.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, type, 10);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Home device property 'type' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Admin-thread type change: same lookup steps as the name change.
     */
    public void homeDeviceTypeChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device property 'type' of HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed for adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        
        HomeDeviceSpiImpl deviceSpiImpl;
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
        }
            
        if (deviceSpiImpl == null) {
            return;
        }
        
        // Reads the type back from the call's property-name slot.
        manager.setDeviceSpiType(deviceSpiImpl, null, call.getPropertyName(), false);
    }

    /**
     * Security routing for a replacement of the device's adapter properties.
     */
    public void homeDevicePropertiesChanged(HomeDeviceSpi deviceSpi, Map<String, String> properties) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DEVICE_PROPS_CHANGED, this, deviceSpi, properties);
            return;
        }
        homeDevicePropertiesChangedSecure(deviceSpi, properties);
    }

    /**
     * Only the device is checked. A null properties map is queued and passed on as it is.
     */
    public void homeDevicePropertiesChangedSecure(HomeDeviceSpi deviceSpi, Map<String, String> properties) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' changes device properties of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device adapter properties for HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed of adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 11; the map is held by the call until the admin thread runs it, so later
        // changes the adapter makes to the same map can be seen at execution.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, properties, 11);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("Home device adapter properties for HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Admin-thread properties change: same lookup steps as the name change.
     */
    public void homeDevicePropertiesChanged(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and home device adapter properties for HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be changed of adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        
        HomeDeviceSpiImpl deviceSpiImpl;
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

            deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
        }
            
        if (deviceSpiImpl == null) {
            return;
        }
        
        // The map is taken from the call and applied with the flags false, true, false.
        manager.setDeviceSpiProperties(deviceSpiImpl, null, call.getProperties(), false, true, false);
    }
    
    /**
     * Security routing for a refresh request; the device class object and the property may both be
     * null.
     */
    public void homeDeviceRefresh(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco, String property) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_DEVICE_REFRESH, this, deviceSpi, dco, property);
            return;
        }
        homeDeviceRefreshSecure(deviceSpi, dco, property);
    }

    /**
     * Only the device is checked, because the device class object and the property pick how much
     * is refreshed.
     */
    public void homeDeviceRefreshSecure(HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dco, String property) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' forces refresh of 'null' HomeDeviceSpi",
                    HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be refreshed of adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // Kind code 13; the device class object and the property travel in the call even when
        // null.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, dco, property, 13);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be refreshed. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Runs on the admin thread. With no device class object the whole device is polled. With one,
     * only that object is refreshed, for the given property or for a null property.
     */
    public void homeDeviceRefresh(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be refreshed of adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // device class object can be null and property also
        DeviceClassObjectSpi dco = call.getDeviceClassObjectSpi();
        String property = call.getPropertyName();
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("The protocol adapter '" + adapterName + "' forces refresh with parameters HomeDeviceSpi '" + deviceSpi.getUID() +
                    "', device class '" + (dco == null ? "null" : dco.getDeviceClass()) + "' and device class property '" + property + '\'');
        }
        
        HomeDeviceSpiImpl deviceSpiImpl;
        DeviceClassObjectSpiImpl dcoSpiImpl = null;
        
        synchronized(manager.getLock()) {
        	if (manager.isClosed()) {
        		return;
        	}

        	// A device the manager no longer knows ends the request inside the lock.
        	deviceSpiImpl = manager.getHomeDevice(adapterSpi, adapterName, deviceSpi);
            if (deviceSpiImpl == null) {
                return;
            }

            // A device class object that was named but is no longer on the device also ends the
            // request. It does not fall back to polling the whole device.
            if (dco != null) {
            	dcoSpiImpl = deviceSpiImpl.getDeviceClassObject(dco);
            	if (dcoSpiImpl == null) {
            		return;
            	}
            }
        	
        }

        // dcoSpiImpl is null here only when no device class object was given, since a named but
        // missing one already returned.
        if (dcoSpiImpl == null) {
        	// no device class object given, poll the whole device
        	deviceSpiImpl.forcePolling();
        	return;
        }

        // refresh the single device class object
        dcoSpiImpl.refresh(property, false);
    }

    /**
     * Uses a null device class type.
     */
    public Map<String, Object> getDefaultPropertyMetaData(String deviceClass, String propertyName) {
        return getDefaultPropertyMetaData(deviceClass, null, propertyName);
    }

    /**
     * The privileged call returns an Object, which is cast unchecked to the metadata map type.
     */
    public Map<String, Object> getDefaultPropertyMetaData(String deviceClass, String deviceClassType, String propertyName) {
        if (BaseSecurity.hasSecurity()) {
            return (Map<String, Object>)manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_GET_PROPERTY_METADATA, this, deviceClass, deviceClassType, propertyName);
        }
        return getDefaultPropertyMetaDataSecure(deviceClass, deviceClassType, propertyName);
    }

    /**
     * Answers on the caller's thread without queuing. It returns null while the platform stops or
     * after a rejected argument; otherwise the manager's metadata store gives the result, and
     * deviceClassType may be null.
     */
    public Map<String, Object> getDefaultPropertyMetaDataSecure(String deviceClass, String deviceClassType, String propertyName) {
        if (deviceClass == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' get default property metadata of 'null' device class",
                    HDMSpiLog.DEVICES);
            return null;
        }
        if (propertyName == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' get default property metadata of device class '" + deviceClass +
                    "' for 'null' property", HDMSpiLog.DEVICES);
            return null;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and adapter '" + adapterName + "' is not possible to get metadata of device class '" +
                        deviceClass + "' for property '" + propertyName + '\'');
            }
            return null;
        }
        return manager.getMetaData().getPropertyMetaData(deviceClass, deviceClassType, propertyName);
    }

    /**
     * Uses a null device class type.
     */
    public Map<String, String> getDefaultOperationMetaData(String deviceClass, String operationName) {
        return getDefaultOperationMetaData(deviceClass, null, operationName);
    }

    /**
     * Same routing as the property metadata, with an unchecked cast of the privileged result.
     */
    public Map<String, String> getDefaultOperationMetaData(String deviceClass, String deviceClassType, String operationName) {
        if (BaseSecurity.hasSecurity()) {
            return (Map<String, String>)manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_GET_OPERATION_METADATA, this, deviceClass, deviceClassType, operationName);
        }
        return getDefaultOperationMetaDataSecure(deviceClass, deviceClassType, operationName);
    }

    /**
     * Same rules as the property metadata lookup, applied to operations.
     */
    public Map<String, String> getDefaultOperationMetaDataSecure(String deviceClass, String deviceClassType, String operationName) {
        if (deviceClass == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' get default operation metadata of 'null' device class",
                    HDMSpiLog.DEVICES);
            return null;
        }
        if (operationName == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' get default operation metadata of device class '" + deviceClass +
                    "' for 'null' operation", HDMSpiLog.DEVICES);
            return null;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and adapter '" + adapterName + "' is not possible to get metadata of device class '" +
                        deviceClass + "' for operation '" + operationName + '\'');
            }
            return null;
        }
        return manager.getMetaData().getOperationMetaData(deviceClass, deviceClassType, operationName);
    }

    /**
     * Security routing for invalidating a device.
     */
    public void invalidateHomeDevice(HomeDeviceSpi deviceSpi) {
        if (BaseSecurity.hasSecurity()) {
            manager.getSecurityImpl().privileged(HDMSpiDeviceSecurityImpl.HDA_SPI_INVALIDATE_DEVICE, this, deviceSpi);
            return;
        }
        invalidateHomeDeviceSecure(deviceSpi);
    }

    /**
     * Uses the same wait pattern as device removal: the caller blocks until execution and then
     * releases the call, unless the manager reports an active call of this adapter.
     */
    public void invalidateHomeDeviceSecure(HomeDeviceSpi deviceSpi) {
        if (deviceSpi == null) {
            Utility.throwIllegalArgumentException("The protocol adapter '" + adapterName + "' invalidate 'null' HomeDeviceSpi", HDMSpiLog.DEVICES);
            return;
        }
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be invalidated of adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        // if there is an active adapter call, do not wait for the execution
        boolean isAsync = manager.hasAdapterCall(adapterName);
        // Kind code 12; like removal, the call holds only the device.
        HomeDeviceAdminSpiCall call = adminSpiCallsPool.get(deviceSpi, 12);
        call.setAsync(isAsync);
        // add admin call to the queue and start task
        if (admin.addAdminSpiCall(call)) {
            if (isAsync) {
                return;
            }
            // The call goes back to the pool only after the admin thread has finished with it.
            call.waitExecution();
            adminSpiCallsPool.release(call);
            return;
        }
        // error, task not added
        if (HDMSpiLog.getDebugDevices()) {
            HDMSpiLog.debugDevices("HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be invalidated. The protocol adapter '" +
                    adapterName + "' is already unregistered or there is no ThreadPoolManager service", null);
        }
    }
    
    /**
     * Runs on the admin thread. The manager gets this object, the adapter, its name, the UID and
     * the device itself, with no lookup here.
     */
    public void invalidateHomeDevice(HomeDeviceAdminSpiCall call) {
        HomeDeviceSpi deviceSpi = call.getHomeDeviceSpi();
        if (manager.getDA().isPlatformStopping()) {
            if (HDMSpiLog.getDebugDevices()) {
                HDMSpiLog.debugDevices("Platform is stopping and HomeDeviceSpi '" + deviceSpi.getUID() + "' will not be invalidated of adapter '" +
                        adapterName + '\'');
            }
            return;
        }
        manager.invalidateDevice(this, adapterSpi, adapterName, deviceSpi.getUID(), deviceSpi);
    }

    /**
     * Uses the adapterName parameter, which hides the field of the same name, so the name the
     * caller gives is waited on rather than this admin's own adapter.
     */
    public void waitAdapterCalls(String adapterName) {
        manager.waitAdapterCalls(adapterName);
    }

    /**
     * Forwards to the admin thread, which owns the task queue.
     */
    public void removeCurrentTask() {
        admin.removeCurrentTask();
    }

    /**
     * Asks the admin thread whether a task for this device counts as initializing.
     */
    public boolean hasInitializingTask(HomeDeviceSpi deviceSpi) {
        return admin.hasInitializingTask(deviceSpi);
    }

   /**
    * Gives access to the device manager that all handlers here act on.
    */
   public HDMSpiDeviceManager getSpiDeviceManager() {
        return manager;
    }
}
