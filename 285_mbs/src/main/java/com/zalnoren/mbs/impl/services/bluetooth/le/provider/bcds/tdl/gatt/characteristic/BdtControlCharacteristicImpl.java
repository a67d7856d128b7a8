/*
 * Reads and writes a single-byte control value on a wrapped characteristic through the
 * permission-checked helpers.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.BdtControlCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class BdtControlCharacteristicImpl extends BaseCharacteristic implements BdtControlCharacteristic
{
    public BdtControlCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Bulk Data Transfer Control Characteristic");
    }

    @Override
    public byte getControl() throws GattException
    {
        byte[] data = this.getValue(true);

        if (null == data)
        {
            // if the value has not been set then it defaults to zero
            data = new byte[] { 0 };
        }

        // The raw first byte is returned, so values above 127 come out negative; any further bytes
        // are ignored.
        return data[0];
    }

    @Override
    public void setControl(byte commandCode) throws GattException
    {
        // 17 is the unsigned 8-bit value format
        byte[] data = BtUtils.characteristicSetIntValue(commandCode, 17);

        this.writeValue(data, true);
    }
}
