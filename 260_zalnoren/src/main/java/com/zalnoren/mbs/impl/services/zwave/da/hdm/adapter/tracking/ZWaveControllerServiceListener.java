/*
 * Turns controller tracker events into adapter calls: an added controller is handed over with its
 * identifier for processing, and a removed one is stopped.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter;
import com.zalnoren.mbs.services.zwave.ZWaveController;

/**
 * The listener that hosts the processing after changing the state of ZWaveController objects.
 * 
 */
public class ZWaveControllerServiceListener implements ZWaveServiceStateChangedListener<ZWaveController> {

    private final ZWaveProtocolAdapter zwAdapter;

    public ZWaveControllerServiceListener(ZWaveProtocolAdapter zwAdapter) {
        this.zwAdapter = zwAdapter;
    }

    @Override
    public void serviceStateChanged(int serviceState, ZWaveController service, Object params) {
        switch (serviceState) {
        case 1: // service added
            // The params value comes from the OSGi service.id property, which is a Long, hence
            // this cast.
            zwAdapter.processController(service, (Long)params);
            break;
        
        case 4: // service removed
            zwAdapter.stopController(service);
            break;

        // A state other than 1 or 4 reaches neither adapter method.
        default:
            break;
        }
        
    }
}
