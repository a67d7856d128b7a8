package com.zalnoren.mbs.services.scripting.bindings;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;

/**
 * The core object used for interaction with the underlying platform.
 */
@ProviderType
public interface Core {
    
	/**
	 * Name of this core object, kept as a constant so scripts and providers agree on the same key.
	 */
	String NAME = "mbs";
	
    /**
     * The script engine bundle.
     * 
     * @return the bundle
     */
    Bundle getBundle();

    /**
     * Access to the functional item manager.
     * 
     * @return the FIM access object
     */
    FIMAccess getFim();

    /**
     * Public access to the osgi registry.
     * 
     * @return the registry access object
     */
    RegistryAccess getRegistry();
    
    /**
     * Access to the script engine object.
     * 
     * @return the engine access object
     */
    ScriptEngineAccess getEngine();

    /**
     * The default core logger.
     * 
     * @return the logger
     */
    Logger getLog();

}
