package com.zalnoren.mbs.services.component;

import org.osgi.annotation.versioning.ProviderType;

/**
 * 
 * ServiceRuntimeAccess
 * Service for managing access to service components defined in a service component runtime.
 *
 */
@ProviderType
public interface ServiceRuntimeAccess {
	/**
	 * Method for enabling resolving of service components defined in the service component runtime.
	 */
    void enableComponentResolving();
    
    /**
     * Method for disabling resolving of service components defined in the service component runtime.
     */
    void disableComponentResolving();
    
    /**
     * Checks if resolving of service components defined in the service component runtime is enabled
     * @return <b>true</b> if the resolving of service components is enabled and <b>false</b> otherwise	
     */
    boolean isComponentResolvingEnabled();
}
