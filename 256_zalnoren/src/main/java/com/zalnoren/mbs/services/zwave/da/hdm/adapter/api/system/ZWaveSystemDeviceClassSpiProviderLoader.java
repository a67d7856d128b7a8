package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system;

import com.zalnoren.mbs.services.zwave.util.Threads;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.BundleContext;

/**
 * Loads the System lightweight adapters of bundles marked with the {@link #MANIFEST_HEADER} header in their
 * MANIFEST.MF and exposes them through a {@link ZWaveSystemDeviceClassSpiProvider}.
 */
@ConsumerType
public interface ZWaveSystemDeviceClassSpiProviderLoader {

	/**
	 * The name of the header in the manifest files of the System lightweight bundles
	 */
	public final static String MANIFEST_HEADER = "X-ZWave-SPA";

	/**
	 * Starts the loader
	 *
	 * @param parentContext
	 *            the BundleContext under which the {@link ZWaveSystemDeviceClassSpiProviderLoader} works
	 * @param threads
	 *            for service calls
	 */
	public void start(BundleContext parentContext, Threads threads);

	/**
	 * Stops the loader
	 */
	public void stop();

	/**
	 * @return the {@link ZWaveSystemDeviceClassSpiProvider} of the loaded System lightweight adapters
	 */
	public ZWaveSystemDeviceClassSpiProvider getProvider();
}
