/*
 * Reads and writes a sync time as an unsigned 32-bit integer, using BtUtils with format code 20 in
 * both directions. A null read becomes four zero bytes and so returns 0. The setter checks the
 * range before encoding, so out-of-range values never reach the device.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.SyncTimeCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class SyncTimeCharacteristicImpl extends BaseCharacteristic implements SyncTimeCharacteristic {

    public SyncTimeCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Sync Time Characteristic");
    }

    @Override
    public long getSyncTime() throws GattException {
        // The result is returned as a long, so values above 2147483647 stay positive.
        byte[] data = getValue(true);

        if (data == null) {
            data = new byte[]{0, 0, 0, 0};
        }

        // 20: unsigned 32-bit format
        return BtUtils.characteristicGetLongValue(data, 20, 0);
    }

    @Override
    public void setSyncTime(long timeUTC) throws GattException {
        // 4294967295 is 2^32 - 1, the largest unsigned 32-bit value. So -1 and 4294967296 are
        // rejected, while 0 and 4294967295 pass.
        if (timeUTC < 0 || timeUTC > 4294967295L) {
            throw new IllegalArgumentException("UTC Time value valid range is [0, 4294967295]!");
        }

        writeValue(BtUtils.characteristicSetLongValue(timeUTC, 20), true);
    }
}
