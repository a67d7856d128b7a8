/*
 * Maps configurator tracker events onto the adapter's per-network configurator registry, keyed by
 * the home id that the tracker passes as params.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.ZWaveProtocolAdapter;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;

/**
 * The listener that hosts the processing after changing the state of ZWaveDeviceConfigurator objects.
 * 
 */
public class ZWaveDeviceConfiguratorServiceListener implements ZWaveServiceStateChangedListener<ZWaveDeviceConfigurator> {

    private final ZWaveProtocolAdapter zwAdapter;

    public ZWaveDeviceConfiguratorServiceListener(ZWaveProtocolAdapter zwAdapter) {
        this.zwAdapter = zwAdapter;
    }

    @Override
    public void serviceStateChanged(int serviceState, ZWaveDeviceConfigurator service, Object params) {
        switch (serviceState) {
        case 1: // service added
            // params must be an Integer or null, and a home id property of any other type makes
            // this cast throw ClassCastException.
            zwAdapter.addNetworkDeviceConfigurator((Integer)params, service);
            break;

        case 4: // service removed
            // Removal uses only the home id, so the configurator instance itself is not consulted.
            zwAdapter.removeNetworkDeviceConfigurator((Integer)params);
            break;

        default:
            break;
        }
        
    }
}
