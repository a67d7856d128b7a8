package com.hg.osgi.fwk.services.applicationcapability;

import java.util.List;
import java.util.Map;

/**
 * Component that provides the functionalities of the specified {@link Application} instance.
 * 
 */
public interface ApplicationProvider {

    /**
     * Returns the application managed by this provider.
     * 
     * @return Returns the application managed by this provider.
     */
    Application get();

    /**
     * Returns the list of the capabilities managed by this provider.
     * 
     * @param filter A Map of attributes names to search for.
     * @return Returns the list of the capabilities managed by this provider.
     */
    List<Capability> getCapabilities(Map<String, String> filter);

    /**
     * Returns true if the application is available. Otherwise returns false.
     * 
     * @return Returns true if the application is available. Otherwise returns false.
     */
    boolean isAlive();

    /**
     * Restarts the application managed by this provider.
     */
    void restart();

    /**
     * Resets the application managed by this provider.
     */
    void reset();

}
