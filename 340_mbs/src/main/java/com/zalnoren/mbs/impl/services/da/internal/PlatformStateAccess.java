package com.zalnoren.mbs.impl.services.da.internal;

import org.osgi.framework.BundleContext;

/**
 * Access to platform state service.
 */
public interface PlatformStateAccess
{

    /**
     * De-activates access to platform state.
     * @param bc BundleContext of the da_core bundle
     */
    void stop(BundleContext bc);

    /**
     * Checks if platform is not requested to initialize.
     * @return true if platform is not requested to initialize, false otherwise
     */
    boolean isNotRequestedInitializing();

}
