package com.zalnoren.mbs.deploymentadmin.util;

import java.io.InputStream;

import org.osgi.framework.Bundle;

/**
 * Various customizations of the install procedure can be performed by
 * implementation of this interface.
 */
public interface InstallCustomizer {

	/**
	 * Customized bundle install handler. Implementations are allowed to perform
	 * install from different location and with some other options(location,
	 * start level).
	 * 
	 * @param in
	 *            the stream of the bundle.
	 * @param location
	 *            the location for the bundle.
	 * @return the newly installed bundle
	 * @throws Exception
	 *             when error occurs during installation
	 */
	Bundle performBundleInstall(final InputStream in, final String location)
			throws Exception;

	/**
	 * Customize how bundles should be uninstalled. Callers can perform other
	 * than default uninstall.
	 * 
	 * @param bundle
	 *            the bundle
	 * @throws Exception
	 *             if someting goes wrong during uninstallation
	 */
	void performBundleUninstall(final Bundle bundle) throws Exception;
}
