/*
 * Builds fixed 20-byte request frames, writes them to a wrapped characteristic after the WRITE bit
 * check, and looks up the client configuration descriptor.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtDataCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class BdtDataCharacteristicImpl extends BaseCharacteristic implements BdtDataCharacteristic
{
    public BdtDataCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Bulk Data Transfer Data Characteristic");
    }

    @Override
    public void setRecordRequest(int recordNumber) throws GattException
    {
        // 18 is the unsigned 16-bit value format
        byte[] position = BtUtils.characteristicSetIntValue(recordNumber, 18);

        // New Java arrays are zero-filled, so byte 0 and bytes 3 to 19 stay 0, and only bytes 1
        // and 2 carry the encoded record number.
        byte[] data = new byte[20];
        data[1] = position[0]; // set the record position bytes
        data[2] = position[1];
        this.writeValue(data, true);
    }

    @Override
    public void setDeleteRequest() throws GattException
    {
        // Bytes 0 and 1 both become 0xAA and the other 18 stay zero. A record request frame always
        // has byte 0 at 0, so the two frames differ there.
        byte[] data = new byte[20];
        data[1] = (byte) 0xAA;
        data[0] = (byte) 0xAA;

        this.writeValue(data, true);
    }

    @Override
    public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor()
    {
        // The lookup goes through getDescriptor, so the type check applies to a provider's
        // substitute; an absent or other-typed descriptor gives null.
        GattDescriptor descr = this.getDescriptor("2902");

        return descr instanceof ClientCharacteristicConfigurationDescriptor ? (ClientCharacteristicConfigurationDescriptor) descr : null;
    }
}
