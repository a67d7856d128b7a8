package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;
import org.osgi.service.device.Match;

class MatchImpl implements Match {
    protected Cover deviceCover;
    protected Cover driverCover;
    /**
     * -1 marks "not yet computed"; done tells a real cached value apart from it.
     */
    private int value = -1;
    private boolean done = false;
    
    protected MatchImpl(Cover deviceCover, Cover driverCover) {
        this.deviceCover = deviceCover;
        this.driverCover = driverCover;
    }
    
    //get matching Driver
    public ServiceReference getDriver() {
        return driverCover == null ? null : driverCover.coverRef;
    } //getDriver()
    
    
    //get the match-specific value
    /**
     * returns the driver match value in the case that both the device object and the driver 
     * are still registered at the moment of invocation, otherwise an exception is thrown
     */
    public int getMatchValue() {
        // Fails once either cover is released or uninstalled, so the Device Manager never asks a
        // departed driver to match.
        if (driverCover == null || driverCover.getCoverState() == Container.UNINSTALLED || deviceCover == null || deviceCover.getCoverState() == Container.UNINSTALLED) {
            throw new NullPointerException("Driver service is already unistalled.");
        }
        if (done) { 
            return value;
        }
        try {
            // The driver's match result is computed once and cached; any driver error is reported
            // as IllegalStateException.
            value = ((Driver) driverCover.realService).match(deviceCover == null ? null : deviceCover.coverRef);
            done = true;
        } catch (Throwable t) { 
            throw new IllegalStateException(NLS.fmt("Cannot check the match value for {0}", driverCover));
        }
        return value;
    } //getMatchValue()

    
    protected void release() {
        driverCover = null;
        deviceCover = null;
        // Clearing done forces a fresh match call if this object is ever reused.
        done = false;
    } //release()
    
} //MatchImpl
