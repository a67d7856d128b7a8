package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SteResultsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SteResults;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This class is used for the STE results characteristic.
 */
public class SteResultsCharacteristicImpl extends BaseCharacteristic implements SteResultsCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the service
     * @param provider the provider of the service
     */
    public SteResultsCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "STE Results Characteristic");
    }
    
    /**
     * Gets the STE results of the characteristic.
     *
     * @return The current STE results
     * @throws GattException the gatt exception
     */
    @Override
    public SteResults getResults() throws GattException {
        byte[] data = getValue(true);
        // The raw bytes, possibly null, are handed to SteResults for decoding.
        return new SteResults(data);
    }
}
