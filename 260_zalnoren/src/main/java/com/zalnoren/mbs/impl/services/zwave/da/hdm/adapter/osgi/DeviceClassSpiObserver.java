package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProvider;

import java.util.Set;

/**
 * Observer allows the users of the {@linkplain DeviceClassesAccess} class
 * to observe the changes in the available providers.
 */
public interface DeviceClassSpiObserver {
	/**
	 * Sets the set of system providers to prepare for new providers.
	 * If this method is not invoked, the implementing class has to be able to handle null
	 * preferably with an NPE.
	 * @param systemProviders
	 */
	public void setSystemProviders(final Set<ZWaveSystemDeviceClassSpiProvider> systemProviders);
	
	/**
	 * Called by {@link DeviceClassesAccess} when a provider is available. The
	 * listener should register its device classes and instances.
	 * 
	 * @param provider
	 *            {@link ZWaveDeviceClassSpiProvider} whose Device Classes and
	 *            Instances should be added.
	 */
	public void zwaveDCProviderAvailable(
			final ZWaveDeviceClassSpiProvider provider) throws Exception;

	/**
	 * Called by {@link DeviceClassesAccess} when a device class is removed as a
	 * provider. The listener should unregister its device classes and instances.
	 * 
	 * @param provider
	 *            {@link ZWaveDeviceClassSpiProvider} whose Device Classes and
	 *            Instances should be removed.
	 */
	public void zwaveDCProviderRemoved(final ZWaveDeviceClassSpiProvider provider);
}
