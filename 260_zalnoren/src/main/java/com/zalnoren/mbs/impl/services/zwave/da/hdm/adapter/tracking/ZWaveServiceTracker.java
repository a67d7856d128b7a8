/*
 * Holds the listener and provider that the concrete trackers share; the concrete trackers create
 * serviceTracker in startTracker, and stopTracker closes it.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Basic class for tracking Z-Wave services.  
 * 
 */
public abstract class ZWaveServiceTracker<S, T extends ZWaveServiceStateChangedListener<S>> {    
    
    protected ZWaveServiceStateChangedListener<S> handler;
    protected ZWaveProvider zwProvider;
    protected ServiceTracker<S, S> serviceTracker;
    
    public ZWaveServiceTracker(ZWaveServiceStateChangedListener<S> handler, ZWaveProvider zwProvider) {
        this.handler = handler;
        this.zwProvider = zwProvider;
    }
    
    public abstract void startTracker();
    
    public void stopTracker() {
        // The null check lets stopTracker run before startTracker. Closing calls removedService
        // for each tracked service, so the listener sees state 4 for each one.
        if(serviceTracker != null) {
            serviceTracker.close();
        }
    }
}
