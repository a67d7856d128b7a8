package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.InterfaceVersionCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class is used for the interface version characteristic.
 */
public class InterfaceVersionCharacteristicImpl extends BaseCharacteristic implements InterfaceVersionCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the SCD Settings service
     * @param provider the provider of the service
     */
    public InterfaceVersionCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "Interface Version Characteristic");
    }
    
    /**
     * Gets the interface version of the characteristic.
     *
     * @return The current interface version
     * @throws GattException the gatt exception
     */
    @Override
    public int getInterfaceVersion() throws GattException {
        // Throws UnsupportedOperationException if the characteristic lacks the READ property.
        byte[] data = getValue(true);
        // 17 is the unsigned 8-bit format
        return BtUtils.characteristicGetIntValue(data, 17, 0x00);
    }
}
