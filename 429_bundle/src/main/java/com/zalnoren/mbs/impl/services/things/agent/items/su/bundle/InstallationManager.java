package com.zalnoren.mbs.impl.services.things.agent.items.su.bundle;

import com.zalnoren.mbs.services.things.agent.items.su.actions.SoftwareModuleAction;
import com.zalnoren.mbs.services.things.agent.items.su.entities.DependencyDescription;

import org.osgi.framework.BundleException;

/**
 * Manager interface declaring installation and removal of modules.
 */
public interface InstallationManager {

    /**
     * Installs a bundle from given location.
     * 
     * @param location
     *            location of the bundle to install.
     * @param action
     *            The associated action.
     * @throws BundleException
     *             in case of an error thrown during the bundle installation
     *             process.
     */
    void installModule(String location, SoftwareModuleAction action) throws BundleException;

    /**
     * Removes the bundle from the runtime.
     * 
     * @param description
     *            description of bundle to be removed
     * @throws BundleException
     *             in case the specified bundle cannot be removed.
     */
    void removeSoftware(DependencyDescription description) throws BundleException;
}
