/*
 * Connects the DA activator to the platform state service. The constructor looks up the
 * `PlatformState` service, if one is registered, and registers this object as a
 * `PlatformStateListener`. When the listener is notified of state 30, initialization starts
 * through the activator. If no service was found, `platformState` stays null and the query methods
 * return fixed defaults. `close` unregisters the listener first and then releases the service.
 */
package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class PlatformStateManager
    implements PlatformStateListener
{
    private Activator activator;
    private PlatformState platformState;
    private ServiceReference platformStateRef;
    private ServiceRegistration listenerRegistration;
    
    public PlatformStateManager(Activator activator, BundleContext bc)
    {
        this.activator = activator;
        platformStateRef = bc.getServiceReference(PlatformState.class.getName());
        // A missing reference leaves `platformState` null. The query methods treat that as having
        // no platform state service.
        platformState = platformStateRef == null ? null : (PlatformState) bc.getService(platformStateRef);
        listenerRegistration = bc.registerService(PlatformStateListener.class.getName(), this, null);
    }
    
    public void removeListener()
    {
        // The field is cleared before unregistering, so a second call, for example from `close`,
        // does nothing.
        ServiceRegistration listenerRegistration = this.listenerRegistration;
        this.listenerRegistration = null;
        
        if (listenerRegistration != null)
        {
            try
            {
                listenerRegistration.unregister();
            }
            catch (IllegalStateException e)
            {
                // already unregistered
            }
        }
    }
    
    public void close(BundleContext bc)
    {
        // Removing the listener first stops further state notifications from reaching the
        // activator while the service is released.
        removeListener();
        if (platformState != null)
        {
            // Cleared so that later queries fall back to their defaults.
            platformState = null;
            try
            {
                bc.ungetService(platformStateRef);
            }
            catch (IllegalStateException e)
            {
                // already released
            }
        }
    }
    
    /**
     * Requests the initializing state (30) if the platform has not reached it yet.
     * 
     * @return - false if the state has just been requested, true otherwise
     */
    public boolean isNotRequestedInitializing()
    {
        // Example: state 20 requests 30 and returns false. State 30 or higher, or no service,
        // returns true.
        if (platformState != null)
        {
            if (platformState.getPlatformState() < 30)
            {
                platformState.requestState(30);
                return false;
            }
        }
        return true;
    }
    
    public boolean isPlatformStopping()
    {
        // `Integer.MAX_VALUE` is the value checked as the stopping state.
        return platformState != null && platformState.getPlatformState() == Integer.MAX_VALUE;
    }
    
    public void stateChanged(int state)
    {
        // Every state other than 30 is ignored.
        if (state == 30)
        {
            // start initialization
            activator.startInitializing();
        }
    }
    
    public long getTimeout(int state)
    {
        // The same timeout is returned for every state, read from `DACore.daInitTimeout` at call
        // time.
        return DACore.daInitTimeout;
    }

}
