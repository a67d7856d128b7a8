/*
 * Declares how a provider reports the device class interfaces and implementation classes it
 * supports, the map between them and the supported type names. It also declares how the provider
 * creates an implementation instance from its class.
 */
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api;

import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public interface ZWaveDeviceClassSpiProvider {

	public Set<Class<?>> getSupportedDeviceClasses();

	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses();

	public Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> getDeviceClassToSpiMap();

	public Map<Class<?>, String[]> getSupportedTypes();

	public <T extends ZWaveDeviceClassSpi> T createInstance(Class<T> spiClass);

	public String getUID();

	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses(Class<? extends ZWaveAggregateDeviceClassSpi> aggregateClass);

}
