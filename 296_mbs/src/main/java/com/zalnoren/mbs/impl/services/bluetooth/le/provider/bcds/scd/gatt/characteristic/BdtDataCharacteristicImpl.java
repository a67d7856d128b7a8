package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.scd.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic.BdtDataCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;

/**
 * This class is used for the BDT data characteristic.
 */
public class BdtDataCharacteristicImpl extends BaseCharacteristic implements BdtDataCharacteristic {

    /**
     * Instantiates a new characteristic.
     *
     * @param characteristic the characteristic
     * @param service the Bulk Data Transfer service
     * @param provider the provider of the service
     */
    public BdtDataCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Bulk Data Transfer Data Characteristic");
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
        // The cast through Object allows the instanceof test between unrelated interface types;
        // any other descriptor type, or null, yields null.
        return (Object) descr instanceof ClientCharacteristicConfigurationDescriptor
               ? (ClientCharacteristicConfigurationDescriptor) (Object) descr
               : null;
    }
}
