package com.zalnoren.mbs.impl.services.da.internal.pool;

import com.zalnoren.mbs.impl.services.da.hdmspi.devices.HomeDeviceAdminSpiCall;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;

import java.util.Map;

/**
 * This pool contains HomeDeviceAdminSpiCall objects
 */
public class HomeDeviceAdminSpiCallPool implements ObjectCreator {
    
    private ObjectPool pool;
    
    /**
     * Unlike the other pools here, this constructor is public, so more than one pool can be
     * created and each keeps its own objects.
     */
    public HomeDeviceAdminSpiCallPool() {
        pool = new ObjectPool(this, 4, 2, 1);
    }
    
    public Object getInstance() throws Exception {
        return new HomeDeviceAdminSpiCall();
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for creating/removing a device.
     * 
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param type int the type of the operations that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, int type) {
        // Sets only the call type and device; other fields are as the last release left them.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for creating/removing a device.
     * 
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param mode int
     * @param type int the type of the operations that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, int mode, int type) {
        // Same as the two-argument form, and also sets the mode.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        casc.setMode(mode);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for creating/removing a device class object.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param dco DeviceClassObjectSpi the dco on which the operations will be executed
     * @param type the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, DeviceClassObjectSpi dco, int type) {
        // For operations on a whole DCO, so no property name or value is set.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        casc.setDeviceClassObjectSpi(dco);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for setting the property of a dco.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param dco DeviceClassObjectSpi the dco on which the operations will be executed
     * @param name String the name of the property that need to be set
     * @param value Object the value that this property need to have
     * @param type the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, DeviceClassObjectSpi dco, 
    String name, Object value, boolean forceEvent, int type) {
        // Delegates with isPending set to false; forceEvent is passed through.
        return get(device, dco, name, value, false, forceEvent, type);
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for setting the property of a dco.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param dco DeviceClassObjectSpi the dco on which the operations will be executed
     * @param name String the name of the property that need to be set
     * @param value Object the value that this property need to have
     * @param type the type of the operation that need to be executed.
     * 
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, DeviceClassObjectSpi dco, 
    String name, Object value, int type) {
        // Delegates with both isPending and forceEvent set to false.
        return get(device, dco, name, value, false, false, type);
    }
    

    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for setting the property of a dco.
     * @param homeDevice HomeDeviceSpi the object on which the operations will be executed
     * @param dco DeviceClassObjectSpi the dco on which the operations will be executed
     * @param propertyName String the name of the property that need to be set
     * @param value Object the value that this property need to have
     * @param isPending boolean
     * @param forceEvent boolean
     * @param adminSpiCallType the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi homeDevice, DeviceClassObjectSpi dco,
            String propertyName, Object value, boolean isPending, boolean forceEvent,
            int adminSpiCallType) {
        // Only this overload sets every field of the call, and the others delegate to it or set a
        // subset.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(adminSpiCallType);
        casc.setHomeDeviceSpi(homeDevice);
        casc.setDeviceClassObjectSpi(dco);
        casc.setPropertyName(propertyName);
        casc.setPropertyValue(value);
        casc.setPending(isPending);
        casc.setForceEvent(forceEvent);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for setting the status of a device.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param status int the value that this device will receive
     * @param type the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, int status, HomeDeviceError homeDeviceError, boolean refresh, int type) {
        // For status updates: sets the status, error and refresh flag, but no DCO or property.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        casc.setHomeDeviceStatus(status);
        casc.setHomeDeviceError(homeDeviceError);
        casc.setRefresh(refresh);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for removing a property from a device.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param name String the name of the property that need to be removed
     * @param type the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, String name, int type) {
        // Sets a device-level property name with no DCO, which is how it differs from the
        // four-argument DCO form.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        casc.setPropertyName(name);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for removing a property of a dco.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param dco DeviceClassObjectSpi the dco on which the operations will be executed
     * @param name String the name of the property that need to be set
     * @param type the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, DeviceClassObjectSpi dco,
    String name, int type) {
        // Binds the property name to the given DCO, not to the device itself.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        casc.setDeviceClassObjectSpi(dco);
        casc.setPropertyName(name);
        return casc;
    }
    
    /**
     * Returns an initialized HomeDeviceAdminSpiCall.
     * Should be used for setting a set of properties of a device at once.
     * @param device HomeDeviceSpi the object on which the operations will be executed
     * @param propertiesToSet Map the properties that need to be set
     * @param type the type of the operation that need to be executed.
     * <code>com.zalnoren.mbs.impl.services.da.common.hdm.RUN_*</code>
     * @return an initialized HomeDeviceAdminSpiCall
     */
    public HomeDeviceAdminSpiCall get(HomeDeviceSpi device, Map<String, String> propertiesToSet, int type) {
        // The map is stored as given, so changes the caller makes to it before the call runs are
        // visible to the call.
        HomeDeviceAdminSpiCall casc = (HomeDeviceAdminSpiCall) pool.getObject();
        casc.setAdminSpiCallType(type);
        casc.setHomeDeviceSpi(device);
        casc.setProperties(propertiesToSet);
        return casc;
    }
    
    /**
     * Puts the specified HomeDeviceAdminSpiCall back in the pool
     * @param casc HomeDeviceAdminSpiCall that will be released
     */
    public void release(HomeDeviceAdminSpiCall casc) {
        // The call is reset before it goes back to the pool, so fields left unset by the next get
        // are not carried over from an earlier use.
        casc.release();
        pool.releaseObject(casc);
    }
    
}
