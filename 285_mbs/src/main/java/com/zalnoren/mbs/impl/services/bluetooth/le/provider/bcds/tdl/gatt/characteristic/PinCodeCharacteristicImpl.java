/*
 * Turns a four-character PIN string into four bytes, one per character, and writes them to the
 * characteristic. A wrong length or an unparsable character is reported as
 * IllegalArgumentException, and in both cases nothing is written.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.PinCodeCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class PinCodeCharacteristicImpl extends BaseCharacteristic implements PinCodeCharacteristic {

    public PinCodeCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Pin Code Characteristic");
    }

    @Override
    public void setPinCode(String pin) throws GattException {
        // Every slot is overwritten before the write, because the write happens only after all
        // four characters parse.
        byte[] data = {0, 0, 0, 0};

        try {
            // A PIN whose length is not 4 is rejected with IllegalArgumentException.
            if (pin.length() == 4) {
                // Each character is parsed on its own as a base-10 Integer and narrowed to a byte,
                // so "1234" becomes {1, 2, 3, 4} and "0000" becomes {0, 0, 0, 0}.
                data[0] = new Integer(pin.substring(0, 1)).byteValue();
                data[1] = new Integer(pin.substring(1, 2)).byteValue();
                data[2] = new Integer(pin.substring(2, 3)).byteValue();
                data[3] = new Integer(pin.substring(3, 4)).byteValue();
            } else {
                throw new IllegalArgumentException("The provided PIN must be a 4 digit value!");
            }
        } catch (NumberFormatException e) {
            // A character such as "a" in "12a4" makes Integer throw NumberFormatException. It is
            // rethrown as the same IllegalArgumentException, so callers see one exception type for
            // every rejected PIN. A null pin instead fails at length() with NullPointerException.
            throw new IllegalArgumentException("The provided PIN must be a 4 digit value!");
        }

        writeValue(data, true);
    }
}
