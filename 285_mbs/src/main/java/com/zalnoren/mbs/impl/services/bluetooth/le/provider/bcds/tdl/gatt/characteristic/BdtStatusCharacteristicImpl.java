/*
 * Reads a one-byte status value from a wrapped characteristic and exposes its client configuration
 * descriptor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtStatusCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class BdtStatusCharacteristicImpl extends BaseCharacteristic implements BdtStatusCharacteristic
{
    public BdtStatusCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Bulk Data Transfer Status Characteristic");
    }

    @Override
    public byte getCurrentStatus() throws GattException
    {
        // Throws UnsupportedOperationException when the READ property bit is clear.
        byte[] data = this.getValue(true);

        if (null == data)
        {
            // if the value has not been set then it defaults to zero
            data = new byte[] { 0 };
        }

        // 17 is the unsigned 8-bit value format
        return (byte) BtUtils.characteristicGetIntValue(data, 17, 0);
    }

    @Override
    public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor()
    {
        // Uses getDescriptor, so a provider's substitute is what gets checked; anything that is
        // not a ClientCharacteristicConfigurationDescriptor gives null.
        GattDescriptor descr = this.getDescriptor("2902");

        return descr instanceof ClientCharacteristicConfigurationDescriptor ? (ClientCharacteristicConfigurationDescriptor) descr : null;
    }
}
