package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.SystemConfigurations;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents System Configurations Characteristic.
 */
@ProviderType
public interface SystemConfigurationsCharacteristic extends GattCharacteristic {
    /** The UUID of System Configurations Characteristic */
    static final String UUID = "5D5B1447-F938-4E72-BA34-624F902FA852" ;
    /** The assigned name of System Configurations Characteristic */
    static final String ASSIGNED_NAME = "System Configurations Characteristic" ;

    /**
     * Returns the current system configurations
     * @return the system configurations
     * @throws GattException if the remote device couldn't be contacted or the characteristic could not be read
     */
    SystemConfigurations getSystemConfigurations() throws GattException;

    /**
     * Sets new {@code SystemConfigurations} value.
     * @param systemConfigurations the new value, not {@code null}
     * @throws GattException if the remote cannot be contacted or the characteristic could not be written
     */
    void setSystemConfigurations(SystemConfigurations systemConfigurations) throws GattException;
}
