package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.ModeSelectionCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class is used for the mode selection characteristic.
 */
public class ModeSelectionCharacteristicImpl extends BaseCharacteristic implements ModeSelectionCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the SCD Settings service
     * @param provider the provider of the service
     */
    public ModeSelectionCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "Mode Selection Characteristic");
    }
    
    /**
     * Gets the mode of the characteristic.
     *
     * @return The current mode
     * @throws GattException the gatt exception
     */
    @Override
    public int getMode() throws GattException {
        // Reads one unsigned byte at offset 0, so the result lies in 0 to 255.
        byte[] data = getValue(true);
        // 17 is the unsigned 8-bit format
        return BtUtils.characteristicGetIntValue(data, 17, 0x00);
    }
    
    /**
     * Sets the mode of the characteristic.
     *
     * @param mode the mode
     * @throws GattException the gatt exception
     */
    @Override
    public void setMode(int mode) throws GattException {
        // The mode is truncated to its low byte, so 300 becomes 44.
        writeValue(new byte[]{(byte) (mode & 0xFF)}, true);
    }
}
