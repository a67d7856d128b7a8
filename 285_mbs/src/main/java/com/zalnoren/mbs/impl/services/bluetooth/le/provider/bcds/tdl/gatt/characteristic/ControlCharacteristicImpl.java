/*
 * Writes a one-byte control command to a wrapped characteristic.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.ControlCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class ControlCharacteristicImpl extends BaseCharacteristic implements ControlCharacteristic
{
    public ControlCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Control Characteristic");
    }

    @Override
    public void setControl(byte commandCode) throws GattException
    {
        // The command goes out as one raw byte, with no BtUtils encoding, and throws
        // UnsupportedOperationException if the WRITE property bit is clear.
        this.writeValue(new byte[] { commandCode }, true);
    }
}
