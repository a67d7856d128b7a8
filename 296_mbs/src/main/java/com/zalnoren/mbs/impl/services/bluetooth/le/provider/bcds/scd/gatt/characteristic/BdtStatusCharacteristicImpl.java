package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtStatusCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

/**
 * This class is used for the BDT status characteristic.
 */
public class BdtStatusCharacteristicImpl extends BaseCharacteristic implements BdtStatusCharacteristic {
    
    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the Bulk Data Transfer service
     * @param provider the provider of the service
     */
    public BdtStatusCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        // The assigned name appears in the permission error messages raised by the base class.
        super(characteristic, service, provider, "Bulk Data Transfer Status Characteristic");
    }
    
    /**
     * Gets the current status value of the characteristic.
     *
     * @return the current status value
     * @throws GattException the gatt exception
     */
    @Override
    public byte getCurrentStatus() throws GattException {
        // Throws UnsupportedOperationException if the characteristic lacks the READ property.
        byte[] data = getValue(true);
        if (data == null) {
            // A missing value is read as status 0 instead of failing in the decoder.
            data = new byte[]{(byte) 0};
        }
        // 17 is the unsigned 8-bit format
        return (byte) BtUtils.characteristicGetIntValue(data, 17, 0);
    }
    
    /**
     * Gets the Client Characteristic Configuration Descriptor of the characteristic.
     *
     * @return The Client Characteristic Configuration Descriptor of the characteristic
     */
    @Override
    public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
        // "2902" is the short UUID of the Client Characteristic Configuration descriptor.
        GattDescriptor descr = getDescriptor("2902");
        // Returns null when the descriptor is absent or not of the expected type.
        return (Object) descr instanceof ClientCharacteristicConfigurationDescriptor
               ? (ClientCharacteristicConfigurationDescriptor) (Object) descr
               : null;
    }
}
