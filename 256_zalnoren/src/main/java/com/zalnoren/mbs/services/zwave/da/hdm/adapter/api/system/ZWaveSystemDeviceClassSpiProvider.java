package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;

import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Gives access to the set of system device adapters, i.e. the adapters dedicated to the management of the Z-Wave
 * network topology.
 */
@ConsumerType
public interface ZWaveSystemDeviceClassSpiProvider extends ZWaveDeviceClassSpiProvider {
    /**
     * @return the set of supported device class System spi classes
     */
    Set<Class<? extends ZWaveSystemDeviceClassSpi>> getSystemSpiClasses();
}
