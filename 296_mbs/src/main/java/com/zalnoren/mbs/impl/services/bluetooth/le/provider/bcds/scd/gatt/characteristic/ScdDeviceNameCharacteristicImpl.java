package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdDeviceNameCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * This class is used for the SCD device name characteristic.
 */
public class ScdDeviceNameCharacteristicImpl extends BaseCharacteristic implements ScdDeviceNameCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the SCD Settings service
     * @param provider the provider of the service
     */
    public ScdDeviceNameCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "SCD Device Name Characteristic");
    }
    
    /**
     * Sets the SCD Device Name of the characteristic.
     *
     * @param name the new SCD Device Name
     * @throws GattException the gatt exception
     */
    @Override
    public void setDeviceName(String name) throws GattException {
        // The limit counts characters, not encoded bytes; a null name throws NullPointerException.
        if (name.length() > 15) {
            throw new IllegalArgumentException("A SCD device name is limited to 15 characters only.");
        }
        // Uses the platform default charset, so multi-byte characters can produce more than 15
        // bytes.
        writeValue(name.getBytes(), true);
    }
}
