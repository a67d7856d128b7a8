/*
 * Background thread that makes a single pass over the adapter's devices. It pings each root device
 * that the adapter still holds and reports the result.
 */
package com.zalnoren.mbs.impl.services.knx.hdmadapter;

import java.util.List;

public class KnxDeviceStatusUpdateThread extends Thread {

    private final KnxProtocolAdapter adapter;
    private boolean isRunning;
    
    
    public KnxDeviceStatusUpdateThread(KnxProtocolAdapter adapter) {
        super("[KNX][Adapter] Device Status Update Thread");
        this.adapter = adapter;
    }

    
    public void startStatusUpdate() {
        isRunning = true;
        super.start();
    }
    
    
    public void stopStatusUpdate() {
        // The interrupt wakes the thread if it is blocked; the cleared flag then stops the pass at
        // its next check.
        isRunning = false;
        interrupt();        
    }
    
    
    public void run() {
        if (!isRunning()) return;
        
        List<KnxDeviceImpl> devices = adapter.getDevices();
        boolean hasController = adapter.hasControllers();        
        for (KnxDeviceImpl knxDevice : devices) {
            if (!isRunning()) return;
            
            if (knxDevice.getParentUID() == null && adapter.hasDevice(knxDevice.getUID())) {
                // Without controllers, root devices are reported offline without a ping.
                Boolean isOnline = hasController ? 
                        knxDevice.ping() :
                        Boolean.FALSE;
                // Nothing is reported after a stop, or when ping returns null because a status
                // check is already running.
                if (isRunning() && isOnline != null) {
                    adapter.notifyHomeDeviceStatusChanged(knxDevice, isOnline, true);
                }
            }
        }
    }
    
    
    private boolean isRunning() {       
        return isRunning;
    }
}
