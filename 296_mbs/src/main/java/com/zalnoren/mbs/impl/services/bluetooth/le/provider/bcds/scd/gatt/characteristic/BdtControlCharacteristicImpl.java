package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtControlCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class is used for the BDT control characteristic.
 */
public class BdtControlCharacteristicImpl extends BaseCharacteristic implements BdtControlCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the Bulk Data Transfer service
     * @param provider the provider of the service
     */
    public BdtControlCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "Bulk Data Transfer Control Characteristic");
    }
    
    /**
     * Sets the control value of the characteristic.
     *
     * @param control the new control value
     * @throws GattException the gatt exception
     */
    @Override
    public void setControl(byte control) throws GattException {
        // 17 is the unsigned 8-bit format
        byte[] data = BtUtils.characteristicSetIntValue(control, 17);
        // Fails with UnsupportedOperationException if the characteristic lacks the WRITE property.
        writeValue(data, true);
    }
}
