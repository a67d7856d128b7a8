package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteConfigurationCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteConfiguration;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This class is used for the STE configuration characteristic.
 */
public class SteConfigurationCharacteristicImpl extends BaseCharacteristic implements SteConfigurationCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the service
     * @param provider the provider of the service
     */
    public SteConfigurationCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "STE Configuration Characteristic");
    }
    
    /**
     * Gets the STE configuration of the characteristic.
     *
     * @return The current STE configuration
     * @throws GattException the gatt exception
     */
    @Override
    public SteConfiguration getConfiguration() throws GattException {
        byte[] data = getValue(true);
        // The raw bytes are handed to SteConfiguration for decoding.
        return new SteConfiguration(data);
    }
    
    /**
     * Sets the STE configuration of the characteristic.
     *
     * @param configuration the configuration for STE
     * @throws GattException the gatt exception
     */
    @Override
    public void setConfiguration(SteConfiguration configuration) throws GattException {
        // A null configuration throws NullPointerException before any write is attempted.
        byte[] data = configuration.getBytesData();
        writeValue(data, true);
    }
}
