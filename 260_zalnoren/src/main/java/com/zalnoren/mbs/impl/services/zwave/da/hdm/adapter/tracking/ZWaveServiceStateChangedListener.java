package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking;

/**
 * Service listener interface that is used for notifying about the changes of the state of different services.
 * 
 */
public interface ZWaveServiceStateChangedListener<S> {
    
    /**
     * State 1 means added and state 4 means removed, and the type of params depends on the service
     * kind.
     */
    public abstract void serviceStateChanged(int state, S service, Object params);
    
}
