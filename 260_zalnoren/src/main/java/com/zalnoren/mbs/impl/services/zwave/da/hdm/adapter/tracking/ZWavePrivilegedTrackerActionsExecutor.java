/*
 * Adapts one tracker event to a PrivilegedAction so the listener call runs inside
 * AccessController.doPrivileged. run notifies the listener for state 1 or 4 and returns what the
 * tracker should treat as the tracked service.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

import java.security.PrivilegedAction;

/**
 * Executes some internal algorithm in privileged scope.
 * 
 */
class ZWavePrivilegedTrackerActionsExecutor<S> implements PrivilegedAction<S> {

    private final int state;
    private final Object paramValue;
    private final S service;
    /**
     * May be null, in which case run skips notification but still returns the state's result.
     */
    private final ZWaveServiceStateChangedListener<S> zwServiceListener;

    public ZWavePrivilegedTrackerActionsExecutor(
            S service, 
            ZWaveServiceStateChangedListener<S> zwServiceListener, 
            int state, 
            Object paramValue) {
        
        this.service = service;
        this.zwServiceListener = zwServiceListener;
        this.state = state;
        this.paramValue = paramValue;
    }
    
    @Override
    public S run() {
        S returnService = null;
        
        switch(state) {
        case 1: // service added
            if(zwServiceListener != null) {
                zwServiceListener.serviceStateChanged(1, service, paramValue);
            }

            returnService = service;
            break;
            
        case 4: // service removed
            if(zwServiceListener != null) {
                zwServiceListener.serviceStateChanged(4, service, paramValue);
            }
            returnService = null;
            
            break;
        // Any state other than 1 or 4 yields null without notifying the listener.
        default:
            break;
        }
        
        return returnService;
    }

}
