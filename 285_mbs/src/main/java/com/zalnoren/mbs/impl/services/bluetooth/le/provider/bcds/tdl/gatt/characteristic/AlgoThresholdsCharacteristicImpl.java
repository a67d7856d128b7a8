/*
 * Maps an AlgoThresholds value to and from a wrapped characteristic's bytes, using
 * BaseCharacteristic's permission-checked read and write.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.AlgoThresholdsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.AlgoThresholds;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class AlgoThresholdsCharacteristicImpl extends BaseCharacteristic implements AlgoThresholdsCharacteristic
{
    public AlgoThresholdsCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Algo Thresholds Characteristic");
    }

    @Override
    public AlgoThresholds getAlgoThresholds() throws GattException
    {
        // Throws UnsupportedOperationException when the READ property bit is clear; a null value
        // falls back below.
        byte[] data = this.getValue(true);

        if (null == data)
        {
            // if the value has not been set it is initialized with zeroes
            data = new byte[] { 0, 0, 0, 0, 0 };
        }

        return new AlgoThresholds(data);
    }

    @Override
    public void setAlgoThresholds(AlgoThresholds data) throws GattException
    {
        // Writes the byte array that AlgoThresholds produces after the WRITE bit check; its length
        // is not checked here.
        this.writeValue(data.getBytesData(), true);
    }
}
