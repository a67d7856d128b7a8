/*
 * Polling thread for a whole device: each run calls the device's own processPolling, and the timer
 * manager comes from the device's manager.
 */
package com.zalnoren.mbs.impl.services.da.hdmspi.devices;

import com.zalnoren.mbs.impl.services.da.common.timer.TimerManager;
import com.zalnoren.mbs.impl.services.da.hdmspi.HDMSpiLog;
import com.zalnoren.mbs.impl.services.da.internal.thread.PollingThread;

/**
 * Thread used for polling of the device.
 */
public class PollingDevice extends PollingThread {
    
	private HomeDeviceSpiImpl deviceSpiImpl;
    
    public PollingDevice(HomeDeviceSpiImpl deviceSpiImpl) {
        this.deviceSpiImpl = deviceSpiImpl;
    }

	protected TimerManager getTimerManager() {
		return deviceSpiImpl.getSpiDeviceManager().getTimerManager();
	}
    
	public long processPolling() {
    	deviceSpiImpl.processPolling();
        // Returns 0 whatever the device did, the same value PollingCache and PollingProperty
        // return when they stop.
        return 0;
    }
    
    public void logError(Throwable t) {
        HDMSpiLog.errorDevices(t.getMessage(), t);
    }
    
}
