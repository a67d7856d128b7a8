/*
 * Reads this characteristic and wraps the bytes in a TimeSummary. It is read-only, with no setter.
 * A null read becomes eight zero bytes, so the TimeSummary constructor never receives null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.TimeSummaryCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.TimeSummary;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class TimeSummaryCharacteristicImpl extends BaseCharacteristic implements TimeSummaryCharacteristic {

    public TimeSummaryCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Time Summary Characteristic");
    }

    @Override
    public TimeSummary getTimeSummary() throws GattException {
        byte[] data = getValue(true);

        if (data == null) {
            // Eight bytes is the zeroed size used when nothing was read.
            data = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
        }

        return new TimeSummary(data);
    }
}
