/*
 * Wraps one GATT characteristic and passes the characteristic, service, provider and a display
 * label to the base class. Its single read turns the raw value into a LoggingSummary, and any
 * GattException from the read reaches the caller.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.LoggingSummaryCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.LoggingSummary;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

/**
 * The Logging Summary characteristic: reads the summary of the logged violations.
 */
public class LoggingSummaryCharacteristicImpl extends BaseCharacteristic implements LoggingSummaryCharacteristic {

    public LoggingSummaryCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Logging Summary Characteristic");
    }

    @Override
    public LoggingSummary getLoggingSummary() throws GattException {
        byte[] data = getValue(true);
        // When the read yields no value, an 18-byte buffer of zeros is parsed instead, so callers
        // always get a LoggingSummary and never null.
        if (data == null) {
            data = new byte[18];
        }
        return new LoggingSummary(data);
    }
}
