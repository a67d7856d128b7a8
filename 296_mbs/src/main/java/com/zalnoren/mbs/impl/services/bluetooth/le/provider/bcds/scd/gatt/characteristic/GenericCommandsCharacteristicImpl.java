package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ScdGenericCommandsCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class is used for the generic commands characteristic.
 */
public class GenericCommandsCharacteristicImpl extends BaseCharacteristic implements ScdGenericCommandsCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the SCD Settings service
     * @param provider the provider of the service
     */
    public GenericCommandsCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "Generic Commands Characteristic");
    }
    
    /**
     * Gets the command mode of the characteristic.
     *
     * @return The current command mode
     * @throws GattException the gatt exception
     */
    @Override
    public int getCommandMode() throws GattException {
        // Unlike the status characteristic, a null value is passed straight to the decoder.
        byte[] data = getValue(true);
        // 17 is the unsigned 8-bit format
        return BtUtils.characteristicGetIntValue(data, 17, 0x00);
    }
    
    /**
     * Sets the command mode of the characteristic.
     *
     * @param mode the command mode
     * @throws GattException the gatt exception
     */
    @Override
    public void setCommandMode(int mode) throws GattException {
        // Only the low byte is written, so 0x1FF is sent as 0xFF and 256 is sent as 0.
        writeValue(new byte[]{(byte) (mode & 0xFF)}, true);
    }
}
