/*
 * Bridges a camera subsystem to a home-device management framework by acting as its protocol
 * adapter. The constructor builds a driver-info manager, a camera home-device manager and a
 * protocol-info object, then publishes the adapter as a HomeProtocolAdapter service; close
 * unregisters it and then closes the manager. Add and remove requests from the framework are
 * checked, timed when measurements are on, and passed to the home-device manager. The spi* methods
 * carry events the other way, to whichever HomeDeviceAdminSpi was last set. That admin is the
 * shared state: while it is null every callback does nothing and the metadata lookups return null,
 * and setting or clearing it opens or closes the home-device manager.
 */
package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CamerasManager;
import com.zalnoren.mbs.services.cameras.DriverInfo;
import com.zalnoren.mbs.services.hdm.HomeDeviceError;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterExt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Class implementing the protocol adapter
 */
public final class CameraAdapter implements HomeProtocolAdapter, HomeProtocolAdapterExt {
    
    /** The protocol info for the Camera adapter */
    ProtocolAdapterInfo info;
    
    /** The HomeDeviceAdminSpi received from the HomeDeviceService */
    private HomeDeviceAdminSpi spi;
    
    /** DriverInfo manager */
    private DriverInfoManager drivers;
    
    /** The Cameras HDM manager class */
    private CameraHomeDeviceManager camerasHDManager;
    
    /** The registration of the HomeProtocolAdapter service */
    private ServiceRegistration adapterReg; 
    
    /** The BundleContext of the current bundle used to (un)register the adapter service */
    private BundleContext bc;
        
    /**
     * Constructor
     * @param bc the bundle context to the current bundle used to (un)register the adapter service
     */
    public CameraAdapter(BundleContext bc) {
        // The context is stored first because registerAdapter, called at the end of this
        // constructor, reads it.
        this.bc = bc;
        this.drivers = new DriverInfoManager(this);
        this.camerasHDManager = new CameraHomeDeviceManager(bc, this);
        // The protocol info needs the manager's provider tracker, so the manager must be built
        // before this line.
        this.info = new CameraProtocolInfo(bc, drivers, camerasHDManager.getCameraDCProviderTracker());
        // Registration comes last so that getInfo and the add and remove calls find every field
        // set once other bundles can see the service.
        registerAdapter();
    }
    
    // ------------  HomeProtocolAdapter methods -----------

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter#getInfo()
     */
    public ProtocolAdapterInfo getInfo() {
        return info;
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter#addHomeDevice(Map)
     */
    public HomeDeviceSpi addHomeDevice(Map deviceProperties) {
        return addHomeDevice0(deviceProperties);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter#removeHomeDevice(HomeDeviceSpi)
     */
    public void removeHomeDevice(HomeDeviceSpi device) {
        // The one-argument form never forces removal; only the HomeProtocolAdapterExt overload can
        // request force mode.
        removeHomeDevice0(device, false);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter#searchHomeDevices(Map)
     */
    public void searchHomeDevices(Map searchProperties) {
        // This adapter does not offer device search, so callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter#setHomeDeviceAdminSpi(HomeDeviceAdminSpi)
     */
    public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi spi) {
        CameraUtil.info("Setting HomeDeviceAdminSpi: " + spi);
        // The field is assigned before the manager is opened, so any callback made while opening
        // already reaches the new admin; a non-null admin opens the manager and null closes it,
        // which lets the framework drive the manager's life cycle through this setter.
        this.spi = spi;
        
        if(spi != null) {
            camerasHDManager.open();
        } else {
            camerasHDManager.close();
        }
    }
    
    
    /**
     * Close the Cameras protocol adapter class 
     */
    protected void close() {
        // Unregistering first removes the service from the framework before the manager it
        // forwards to is closed.
        unregisterAdapter();
        
        if(camerasHDManager != null) {
            camerasHDManager.close();
            camerasHDManager = null;
        }
        // After close, getInfo and getBundleContext return null, and getCameraDCProviderTracker
        // also returns null because the manager field has been cleared.
        info = null;
        bc = null;
    }
    
    // ------------------ Callback methods from the Camera HD to the HD manager spi ------------
    
    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDeviceStatusChanged(HomeDeviceSpi, int, HomeDeviceError, boolean)
     */
    protected void spiHomeDeviceStatusChanged(CameraHomeDevice cameraHD, int status, HomeDeviceError error, boolean hasToRefresh) {
        // Every spi* forwarder below starts with this guard, so events raised before an admin is
        // set, or after it is cleared, are dropped rather than queued.
        if(spi == null) {
            return;
        }
        spi.homeDeviceStatusChanged(cameraHD, status, error, hasToRefresh);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDeviceNameChanged(HomeDeviceSpi, String)
     */
    protected void spiHomeDeviceNameChanged(CameraHomeDevice cameraHD, String name) {
        if(spi == null) {
            return;
        }
        spi.homeDeviceNameChanged(cameraHD, name);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDeviceVendorChanged(HomeDeviceSpi, String)
     */
    protected void spiHomeDeviceVendorChanged(CameraHomeDevice cameraHD, String vendor) {
        if(spi == null) {
            return;
        }
        spi.homeDeviceVendorChanged(cameraHD, vendor);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDeviceVersionChanged(HomeDeviceSpi, String)
     */
    protected void spiHomeDeviceVersionChanged(CameraHomeDevice cameraHD, String version) {
        if(spi == null) {
            return;
        }
        spi.homeDeviceVersionChanged(cameraHD, version);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDeviceAdded(HomeDeviceSpi)
     */
    protected void spiHomeDeviceAdded(CameraHomeDevice cameraHD) {
        if(spi == null) {
            return;
        }
        spi.homeDeviceAdded(cameraHD);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDeviceRemoved(HomeDeviceSpi)
     */
    protected void spiHomeDeviceRemoved(CameraHomeDevice cameraHD) {
        if(spi == null) {
            return;
        }
        spi.homeDeviceRemoved(cameraHD);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#homeDevicePropertiesChanged(HomeDeviceSpi, Map)
     */
    protected void spiHomeDevicePropertiesChanged(CameraHomeDevice cameraHD, Map properties) {
        if(spi == null) {
            return;
        }
        spi.homeDevicePropertiesChanged(cameraHD, properties);
    }

    /**
     * Notifies the spi about each added device class object
     */
    protected void spiDeviceClassObjectsAdded(CameraHomeDevice cameraHD, ArrayList<DeviceClassObjectSpi> dcos) {
        if(spi == null) {
            return;
        }
        if(dcos == null) {
            return;
        }
        // Exceptions from the admin are not caught here, so a failure on one object stops
        // notification of the rest of the list; an empty list sends nothing.
        for(int i =0; i < dcos.size(); i++) {
            spi.deviceClassObjectAdded(cameraHD, dcos.get(i));
        }
    }
    
    /**
     * Notifies the spi about each removed device class object, ignoring failures
     */
    protected void spiDeviceClassObjectsRemoved(CameraHomeDevice cameraHD, ArrayList<DeviceClassObjectSpi> dcos) {
        if(spi == null) {
            return;
        }
        if(dcos == null) {
            return;
        }
        for(int i =0; i < dcos.size(); i++) {
            // Each removal is wrapped on its own, so one failing notification does not keep the
            // later objects from being reported.
            try {
                spi.deviceClassObjectRemoved(cameraHD, dcos.get(i));
            } catch(Exception e) {}
        }
    }

    
    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#deviceClassObjectAdded(HomeDeviceSpi, DeviceClassObjectSpi)
     */
    protected void spiDeviceClassObjectAdded(CameraHomeDevice cameraHD, DeviceClassObjectSpi dco) {
        if(spi == null) {
            return;
        }
        // A null object is ignored rather than passed to the admin.
        if(dco == null) {
            return;
        }
        spi.deviceClassObjectAdded(cameraHD, dco);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#deviceClassObjectRemoved(HomeDeviceSpi, DeviceClassObjectSpi)
     */
    protected void spiDeviceClassObjectRemoved(CameraHomeDevice cameraHD, DeviceClassObjectSpi dco) {
        if(spi == null) {
            return;
        }
        if(dco == null) {
            return;
        }
        try {
            spi.deviceClassObjectRemoved(cameraHD, dco);
        } catch(Exception e) {}
    }
    

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#getDefaultOperationMetaData(String, String, String)
     */
    protected Map spiGetDefaultOperationMetaData(String deviceClass, String deviceClassType, String operation) {
        // Null here means no admin is set, so device class objects asking for metadata get null
        // until one is.
        if(spi == null) {
            return null;
        }
        return spi.getDefaultOperationMetaData(deviceClass, deviceClassType, operation);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi#getDefaultPropertyMetaData(String, String, String)
     */
    protected Map spiGetDefaultPropertyMetaData(String deviceClass, String deviceClassType, String property) {
        if(spi == null) {
            return null;
        }
        return spi.getDefaultPropertyMetaData(deviceClass, deviceClassType, property);
    }
    

    /**
     * Notifies the spi about a changed device class object property, ignoring failures
     */
    protected void spiDeviceClassObjectPropertyChanged(final HomeDeviceSpi device, final CameraDeviceClassObject dco, final String propertyName, final Object value) {
        if(spi == null) {
            return;
        }
        if(dco == null) {
            return;
        }
        // Failures from the admin are swallowed, so reporting a property change never throws back
        // into the caller.
        try {
            spi.deviceClassObjectPropertyChanged(device, dco, propertyName, value);
        } catch(Exception e) {}
    }
    
    /**
     * Return the bundle context to the current bundle  
     * @return the bundle context
     */
    protected BundleContext getBundleContext() {
        return bc;
    }
    
    /**
     * Returns the admin last passed to setHomeDeviceAdminSpi, or null if none was set or it was
     * cleared.
     */
    protected HomeDeviceAdminSpi getHomeDeviceAdminSpi() {
        return spi;
    }
    
    /**
     * Register the adapter as HomeProtocolAdapter service
     */
    private void registerAdapter() {
        CameraUtil.debug("Registaring Cameras HomeProtocolAdapter service", null);
        // The service is registered under the HomeProtocolAdapter name only and with no service
        // properties, although the class also implements HomeProtocolAdapterExt.
        adapterReg = bc.registerService(HomeProtocolAdapter.class.getName(), this, null);
    }
    
    /**
     * Remove the HomeProtocolAdapter service
     */
    private void unregisterAdapter() {
        CameraUtil.debug("Unregistering Cameras HomeProtocolAdapter service", null);
        // The registration is cleared after unregistering, so a second close skips this step.
        if(adapterReg != null) {
            adapterReg.unregister();
            adapterReg = null;
        }
    }
    
    /**
     * Returns the CamerasManager service associated only through this adapter
     * @return the CamerasManager service
     */
    protected CamerasManager getCamerasManager() {
        // Delegates to the home-device manager; the adapter itself holds no CamerasManager
        // reference.
        return camerasHDManager.getCamerasManager();
    }
    
    // HomeProtocolAdapterExt methods

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterExt#addHomeDevice(java.util.Map, int)
     */
    public HomeDeviceSpi addHomeDevice(Map deviceProperties, int operationArguments) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterExt#cancelRemoveHomeDevice(com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi)
     */
    public void cancelRemoveHomeDevice(HomeDeviceSpi device) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterExt#removeHomeDevice(com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi, int)
     */
    public void removeHomeDevice(HomeDeviceSpi device, int operationArguments) {
        // bit 2 requests a forced removal
        if((operationArguments & 2)!=0) {
            // Only the value 2 in the mask matters: for example 3 & 2 = 2 forces removal, while 1
            // & 2 = 0 gives a normal one.
            removeHomeDevice0(device, true);
        } else {
            removeHomeDevice0(device, false);
        }
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapterExt#searchHomeDevices(java.util.Map, int)
     */
    public void searchHomeDevices(Map operationProperties, int operationArguments) {
        throw new UnsupportedOperationException();
    }
    

    /**
     * Add a home device
     * @param deviceProperties properties describing the camera device
     * @return the home device or null
     */
    private HomeDeviceSpi addHomeDevice0(Map deviceProperties) {
        // This check runs before the measurement starts, so no begin is left without a matching
        // end.
        if(deviceProperties == null) {
            throw new IllegalArgumentException("Can not add device without properties!");    
        }
        
        if(Logger.hasMeasurements()) {
            Logger.beginMeasure("Adapter", "addHomeDevice(" + mapToString(deviceProperties)+")");
        }
        
        try {
            String driver = (String)deviceProperties.get("available.drivers");
            if(driver != null) {
                // The chosen entry is moved from available.drivers into driver, replacing any
                // driver value already there, and the caller's own map is changed:
                // {available.drivers=X, driver=Y} is passed on as driver=X with no
                // available.drivers key.
                deviceProperties.remove("available.drivers");
                deviceProperties.put("driver", driver);
            }
            
            String driverInfoKey = (String)deviceProperties.get("driver");
            // A null, empty or all-whitespace driver is refused; the finally block still closes
            // the measurement.
            if(driverInfoKey == null || driverInfoKey.trim().length() == 0) {
                throw new IllegalArgumentException("Missing driver. Set 'driver' property or select one of the 'available.drivers'");    
            }
                    
            CameraUtil.info("Adding camera home device. " +
            		"Driver: " + driverInfoKey + 
            		". Properties: " + mapToString(deviceProperties)
            );
            
            // The key is resolved to a DriverInfo, which goes with the edited properties to the
            // home-device manager; the manager's result is returned as the new device.
            DriverInfo driverInfo = drivers.getDriverInfo(driverInfoKey);
            
            return camerasHDManager.handleAddHomeDevice(deviceProperties, driverInfo);
            
        } finally {
            if(Logger.hasMeasurements()) {
                Logger.endMeasure("Adapter", "addHomeDevice(" + mapToString(deviceProperties)+")");
            }
        }
    }
    
    /**
     * Remove the home device
     * @param device the home device to be removed
     * @param forceRemove force mode for the operation
     */
    private void removeHomeDevice0(HomeDeviceSpi device, boolean forceRemove) {
        if(device == null) {
            throw new IllegalArgumentException("The specified device is null");    
        }
        // The UID is read before the try so that the begin and end measurement labels use the same
        // value.
        String UID = device.getUID();
        
        if(Logger.hasMeasurements()) {
            Logger.beginMeasure("Adapter", "removeHomeDevice(" + UID+")");
        }
        
        try {
            
            CameraUtil.info("Removing camera home device " +
            		"UID: " + UID + 
            		". Force: " + forceRemove);
                    
            // Only the UID and the force flag reach the manager, not the device object itself.
            camerasHDManager.handleRemoveHomeDevice(UID, forceRemove);
            
        } finally {
            if(Logger.hasMeasurements()) {
                Logger.endMeasure("Adapter", "removeHomeDevice(" + UID+")");
            }
        }
    }
    
    public CameraDCProviderTracker getCameraDCProviderTracker() {
        // Returns null once close has cleared the manager, instead of throwing.
        return camerasHDManager != null ? camerasHDManager.getCameraDCProviderTracker() : null;
    }
    
    /**
     * Formats the map for logging, masking the credentials
     */
    private static String mapToString(Map map) {
        // Builds a string for logging in which the values under the keys password and user become
        // *, so {user=a, port=80} prints as {user=*, port=80}, in the map's iteration order.
        if(map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Iterator iter = map.keySet().iterator();
        while(iter.hasNext()) {
            // Keys are cast to String, so every key in the map must be a String.
            String key = (String)iter.next();
            sb.append(key).append("=");
            Object value = map.get(key);
            if(key.equals("password") || key.equals("user")) {
                value = "*"; 
            }
            sb.append(value);
            // The separator is written only when another key follows, so the result has no
            // trailing comma.
            if(iter.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
