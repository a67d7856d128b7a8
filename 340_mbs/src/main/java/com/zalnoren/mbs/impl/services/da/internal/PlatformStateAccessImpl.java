package com.zalnoren.mbs.impl.services.da.internal;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.platform.PlatformStateListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Access to platform state service.
 */
public class PlatformStateAccessImpl implements PlatformStateAccess, PlatformStateListener
{

    /** DA Core activator instance using this that is used for initialization. */
    private Activator activator;

    /** PlatformState service instance for accessing platform state information. */
    private PlatformState platformState;

    /** Reference of the obtained PlatformState service. */
    private ServiceReference platformStateRef;

    /** Platform state listener service registration instance. */
    private ServiceRegistration listenerRegistration;

    /**
     * Creates this and activates platform state access by obtaining PlatformState service instance and registering
     * {@link PlatformStateListener} service.
     * @param activator DA Core activator instance using this that is used for initialization
     * @param bc BundleContext of the da_core bundle
     */
    public PlatformStateAccessImpl(Activator activator, BundleContext bc) {
        this.activator = activator;
        // Looked up only once. If the service is not registered yet, platformState stays null for
        // the life of this object and initialization is never deferred.
        platformStateRef = bc.getServiceReference(PlatformState.class.getName());
        platformState = (platformStateRef == null) ? null : (PlatformState) bc.getService(platformStateRef);
        // This is registered after platformState is set, so a stateChanged callback can already
        // rely on the activator field.
        listenerRegistration = bc.registerService(PlatformStateListener.class.getName(), this, null);
    }

    /**
     * De-activates access to platform state by unregistering {@link PlatformStateListener} service
     * and releasing PlatformState service instance.
     * @param bc BundleContext of the da_core bundle
     */
    public void stop(BundleContext bc) {
        // IllegalStateException is ignored because the registration may already be gone when the
        // bundle stops.
        if (listenerRegistration != null) {
            try {
                listenerRegistration.unregister();
            } catch (IllegalStateException e) {
            }
        }
        // This checks platformState rather than the reference, because a reference whose
        // getService returned null was never taken.
        if (platformState != null) {
            try {
                bc.ungetService(platformStateRef);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Checks if platform not requested to initialize.
     * @return true if platform not requested to initialize, false otherwise
     */
    public boolean isNotRequestedInitializing() {
        // 30 is the platform initializing state
        if (platformState == null || platformState.getPlatformState() >= 30) {
            // Without the service, or when the state is already at or past initializing, the
            // caller may initialize right away.
            return true;
        } else {
            // This requests the transition, and the actual start happens later in stateChanged
            // when the platform reports 30.
            platformState.requestState(30);
            return false;
        }
    }

    /**
     * Checks if platform's state is initialize to perform initalization.
     * @param state state of the platform
     */
    public void stateChanged(int state) {
        if (state == 30) {
            // Only the exact state 30 triggers initialization. Other transitions are ignored.
            activator.startInitializing();
        }
    }

    public long getTimeout(int state) {
        // The same timeout is returned for every state.
        return DACore.daInitTimeout;
    }

}
