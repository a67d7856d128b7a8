/*
 * Maps the characteristic's one-byte value to a logging on/off flag and back. A null read is
 * treated as off, and a write always sends a single byte: 1 for on, 0 for off.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.LoggingStateCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class LoggingStateCharacteristicImpl extends BaseCharacteristic implements LoggingStateCharacteristic {

    /**
     * Only these two byte values are ever written, but reads accept any byte.
     */
    private static final byte LOGGING_OFF = 0;
    private static final byte LOGGING_ON = 1;

    public LoggingStateCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Logging State Characteristic");
    }

    @Override
    public boolean getLoggingState() throws GattException {
        byte[] data = getValue(true);

        if (data == null) {
            data = new byte[]{LOGGING_OFF};
        }

        // Only the first byte is tested, and any nonzero value counts as on. So {2} or {-1} both
        // return true, and extra trailing bytes are ignored.
        return data[0] != LOGGING_OFF;
    }

    @Override
    public void setLoggingState(boolean state) throws GattException {
        // For example, true builds {1} and false builds {0}.
        byte[] data = new byte[]{(state) ? LOGGING_ON : LOGGING_OFF};
        writeValue(data, true);
    }
}
