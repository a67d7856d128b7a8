package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.SelfTestResultsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type.SelfTest;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This class is used for the self test results characteristic.
 */
public class SelfTestResultsCharacteristicImpl extends BaseCharacteristic implements SelfTestResultsCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the service
     * @param provider the provider of the service
     */
    public SelfTestResultsCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "Self-Test Results Characteristic");
    }
    
    /**
     * Gets the self test results of the characteristic.
     *
     * @return The current self test results
     * @throws GattException the gatt exception
     */
    @Override
    public SelfTest getSelfTestResults() throws GattException {
        byte[] data = getValue(true);
        // The raw bytes, possibly null, are handed to SelfTest for decoding.
        return new SelfTest(data);
    }
}
