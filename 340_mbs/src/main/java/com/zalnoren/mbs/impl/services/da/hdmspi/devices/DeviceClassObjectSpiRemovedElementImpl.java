package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceClassObjectSpiRemovedElement;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

/**
 * This class implements the removing of a {@link DeviceClassObjectSpi} from
 * a known device.
 */
public class DeviceClassObjectSpiRemovedElementImpl implements DeviceClassObjectSpiRemovedElement {
    /**
     * The manager of the home devices.
     */
    private HDMSpiDeviceManager spiDeviceManager;
    
    /**
     * The internal implementation of the adapter, which issued the device class object removing event.
     */
    private AdapterSpiInternal adapterSpiInternal;
    
    /**
     * The name of the adapter, which issued the device class object removing event.
     */
    private String adapterName;
    
    /**
     * The {@link HomeDeviceSpi} which holds the {@link DeviceClassObjectSpi} to remove.
     */
    private HomeDeviceSpi deviceSpi;
    
    /**
     * The {@link HomeDeviceSpiImpl} which holds the removing {@link DeviceClassObjectSpi}.
     */
    private HomeDeviceSpiImpl deviceSpiImpl;
    
    /**
     * The removing {@link DeviceClassObjectSpi}.
     */
    private DeviceClassObjectSpi dcoSpi;
    
    /**
     * The removed {@link DeviceClassObjectSpiImpl}.
     */
    private DeviceClassObjectSpiImpl dcoSpiImpl;
    
    /**
     * This constructor creates an instance of this class.
     * 
     * @param spiDeviceManager the manager of the home devices
     * @param adapterSpiInternal the internal implementation of the adapter,
     *                           which issued the device class object removing event
     * @param adapterName the name of the adapter, which issued the device class
     *                          object removing event
     * @param deviceSpi the {@link HomeDeviceSpi} which holds
     *                                 the {@link DeviceClassObjectSpi} to remove 
     * @param dcoSpi the {@link DeviceClassObjectSpi} to be removed
     */
    public DeviceClassObjectSpiRemovedElementImpl(HDMSpiDeviceManager spiDeviceManager, AdapterSpiInternal adapterSpiInternal, String adapterName, HomeDeviceSpi deviceSpi, DeviceClassObjectSpi dcoSpi) {
        this.spiDeviceManager = spiDeviceManager;
        this.adapterSpiInternal = adapterSpiInternal;
        this.adapterName = adapterName;
        this.deviceSpi = deviceSpi;
        this.deviceSpiImpl = null;
        this.dcoSpi = dcoSpi;
        this.dcoSpiImpl = null;
    }

    // removing of the DCOSpiInternal

	/**
	 * This method removes the device class Object internal object.
	 */
	@Override
	public void removeDCOSpiInternal() {
	    this.deviceSpiImpl = spiDeviceManager.getHomeDevice(this.adapterSpiInternal, this.adapterName, this.deviceSpi);
	    // The object is only looked up when the device is still known; either missing piece ends
	    // the removal quietly.
	    this.dcoSpiImpl = (this.deviceSpiImpl == null ? null : this.deviceSpiImpl.deviceClassObjectRemoved(dcoSpi));
	    if (this.dcoSpiImpl == null) {
			return;
		}
		
	    // The manager is only told about objects that were actually removed from the device.
	    spiDeviceManager.deviceClassObjectRemoved(this.deviceSpiImpl, this.dcoSpiImpl);
	}
    
    /**
     * This method returns the {@link HomeDeviceSpiImpl}.
     * 
     * @return the {@link HomeDeviceSpiImpl}
     */
    @Override
    public HomeDeviceSpiImpl getHomeDeviceSpiInternal() {
        // Null until removeDCOSpiInternal has run, and still null if the device was not found
        // then.
        return deviceSpiImpl;
    }
    
    /**
     * This method returns the {@link DeviceClassObjectSpiImpl}.
     * 
     * @return the {@link DeviceClassObjectSpiImpl}
     */
    @Override
    public DeviceClassObjectSpiImpl getDeviceClassObjectSpiInternal() {
        // Null until removeDCOSpiInternal has run, and also when the device did not hold the
        // object.
        return dcoSpiImpl;
    }
	
    // deviceClassObjectRemovedFinished
	/**
	 * This methods is invoked after the {@link #removeDCOSpiInternal()} method is executed.
	 */
	@Override
	public void deviceClassObjectSpiRemovedFinished() {}
}
