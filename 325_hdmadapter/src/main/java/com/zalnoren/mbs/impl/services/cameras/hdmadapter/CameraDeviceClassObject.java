package com.zalnoren.mbs.impl.services.cameras.hdmadapter;

import com.zalnoren.mbs.services.cameras.CameraControl;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;

import java.util.Map;

/**
 * Abstract class implementing an HDM DeviceClassObject
 *
 */
public abstract class CameraDeviceClassObject implements DeviceClassObjectSpi {

    /** The supported operations (names) */
    protected String[] operationNames;
    
    /** The supported properties(names) */
    protected String[] propertyNames;
    
    /** The camera adapter */
    protected CameraAdapter adapter;
    
    /** The home device owning this DCO */
    protected CameraHomeDevice device;
    
    /** Indicates whether or not the current DCO has been removed */
    protected boolean removed;
    
    /** The default polling interval in milliseconds. Default: 0 (no polling)*/
    protected final static long DEFAULT_POLLING_INTERVAL = 0;

    /**
     * Constructor
     * @param operationNames the supported operations
     * @param propertyNames the supported properties
     * @param adapter the camera adapter 
     * @param device the camera home device
     */
    public CameraDeviceClassObject(String[] operationNames, String[] propertyNames, CameraAdapter adapter, CameraHomeDevice device) {
        // The name arrays are stored and returned by the getters as they are; propertyNames can be
        // null, as it is for CameraConfiguration.
        this.operationNames = operationNames;
        this.propertyNames = propertyNames;
        this.adapter = adapter;
        this.device = device;
        this.removed = false;
    }

    
    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getDefaultPollingInterval(java.lang.String)
     */
    public long getDefaultPollingInterval(String propertyName) {
        // A value of 0 turns polling off for every property unless a subclass overrides this.
        return DEFAULT_POLLING_INTERVAL;
    }
    
    /**
     * Return the type of the device class object
     * @return always null
     */
    public String getType() {
        return null;
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getOperationMetaData(java.lang.String)
     */
    public Map getOperationMetaData(String operationName) {
        // Metadata comes from the admin spi defaults and is null while no spi is set.
        return adapter.spiGetDefaultOperationMetaData(getDeviceClass(), getType(), operationName);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getOperationNames()
     */
    public String[] getOperationNames() {
        return operationNames;
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getPropertyMetaData(java.lang.String)
     */
    public Map getPropertyMetaData(String propertyName) {
        return adapter.spiGetDefaultPropertyMetaData(getDeviceClass(), getType(), propertyName);
    }

    /**
     * @see com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi#getPropertyNames()
     */
    public String[] getPropertyNames() {
        return propertyNames;
    }
    
    /**
     * Return the native control for a camera
     * @return the CameraControl
     */
    protected abstract CameraControl getCameraControl();

    /**
     * Update the status of the home device
     * @param ce contain the error which occur
     * @throws HomeDeviceException wrapping the camera error, if there is one
     */
    protected void updateHomeDeviceStatus(CameraException ce) throws HomeDeviceException {
        // A null exception is a no-op; otherwise this method always throws.
        if(ce == null) {
            return;
        }
        
        // Camera failures are always reported with error code 5, and the original exception is
        // kept as the cause.
        throw new HomeDeviceException(ce.getMessage(), 5, ce);
    }


    /**
     * Check that the CamerasManager service is available
     * @throws HomeDeviceException if the CamerasManager is not available
     */
    public void checkCamerasManager() throws HomeDeviceException {
        // An exception from the adapter here means the CamerasManager is unavailable.
        if (adapter.getCamerasManager()==null) {
            throw new HomeDeviceException("CamerasManager is not available!", 5, null);
        }
    }    
}
