package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.internal.devices.DeviceSpiRemovingData;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;

/**
 * This class holds the data needed to removed a {@link HomeDeviceSpi}.
 */
public class DeviceSpiRemovingDataImpl implements DeviceSpiRemovingData {
    /** The {@link HomeDeviceSpiImpl}. */
    private HomeDeviceSpiImpl deviceSpiImpl;
    
    /** The {@link HomeDeviceSpi}. */
    private HomeDeviceSpi deviceSpi;
    
    /**
     *  This constructor creates an instance of this class.
     *  
     *  @param deviceSpiImpl the {@link HomeDeviceSpiImpl} to removed
     */
    public DeviceSpiRemovingDataImpl(HomeDeviceSpiImpl deviceSpiImpl) {
        // The HomeDeviceSpi is not set here; getDeviceSpi returns null until setDeviceSpi is
        // called.
        this.deviceSpiImpl = deviceSpiImpl;
    }
    
    /**
     * This method returns the {@link HomeDeviceSpiImpl} to removed.
     * 
     * @return the {@link HomeDeviceSpiImpl} to removed
     */
    @Override
    public HomeDeviceSpiImpl getDeviceSpiInternal() {
        return deviceSpiImpl;
    }

    /**
     * This method returns the device new UID.
     * 
     * @return the device new UID
     */
    @Override
    public String getNewUID() {
        // The new UID is the initial UID of the internal device, so it stays the same however the
        // device's current UID has changed.
        return deviceSpiImpl.getInitialUID();
    }
    
    /**
     *  This method returns the UID of the spi device.
     *  
     *  @return the UID of the spi device
     */
    public String getSpiUID() {
        // Both getters read from the internal device, so a null one given to the constructor makes
        // them throw NullPointerException.
        return deviceSpiImpl.getSpiUID();
    }
    
    /**
     *  This method returns the {@link HomeDeviceSpi}.
     *  
     *  @return the {@link HomeDeviceSpi}
     */
    public HomeDeviceSpi getDeviceSpi() {
        return deviceSpi;
    }
    
    /**
     *  This method sets the {@link HomeDeviceSpi}.
     *  
     *  @param deviceSpi the {@link HomeDeviceSpi} which removing
     */
    public void setDeviceSpi(HomeDeviceSpi deviceSpi) {
        this.deviceSpi = deviceSpi;
    }
}
