package com.zalnoren.mbs.deploymentadmin.util;

import java.io.InputStream;

import org.osgi.framework.Bundle;

/**
 * Internal framework interface.
 */
public interface ExtendedInstallCustomizer extends InstallCustomizer {
    /**
     * Installs a bundle from the supplied InputStream and symbolic name.
     * This method must always return a reference back to the bundle.
     * @param in Bundle stream
     * @param symbolicName The bundle symbolic name.
     * @param version The bundle version.
     * @return A <code>Bundle</code> after the operation is done.
     * @throws Exception Can throw an exception to signal that the operation
     * was not performed.
     */
    Bundle performDPBundleInstall(InputStream in, String symbolicName, String version) throws Exception;

    /**
     * Called to update an existing bundle.
     * @param in Bundle stream
     * @param origBundle Orignal bundle to update.
     * @throws Exception Can throw an exception to signal that the operation
     * was not performed.
     */
    void performDPBundleUpdate(InputStream in, Bundle origBundle) throws Exception;

    /**
     * Called to uninstall an existing bundle.
     * @param bundle The bundle to be uninstalled.
     * @throws Exception can throw an exception to signal that the operation
     * was not performed.
     */
    void performDPBundleUninstall(Bundle bundle) throws Exception;
}
