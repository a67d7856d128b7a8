/*
 * Reads the device's current status as one byte and exposes the characteristic's client
 * characteristic configuration descriptor. A null read is treated as status 0. The value is
 * decoded as unsigned 0 to 255 and then cast to a signed byte, so a raw 200 is returned as -56,
 * and callers needing the unsigned number must mask it with 0xFF.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.StatusInformationCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattDescriptor;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class StatusInformationCharacteristicImpl extends BaseCharacteristic implements StatusInformationCharacteristic {

    public StatusInformationCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Status Information Characteristic");
    }

    @Override
    public byte getCurrentStatus() throws GattException {
        // Only offset 0 is decoded, so bytes after the first are ignored.
        byte[] data = getValue(true);

        if (data == null) {
            data = new byte[]{0};
        }

        // 17: unsigned 8-bit format
        return (byte) BtUtils.characteristicGetIntValue(data, 17, 0);
    }

    @Override
    public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
        // 2902 is the standard 16-bit Bluetooth UUID of the Client Characteristic Configuration
        // descriptor, which clients write to turn notifications or indications on.
        GattDescriptor descr = getDescriptor("2902");
        // Returns null both when no descriptor is found and when it has another type, because
        // instanceof is false for null.
        return (descr instanceof ClientCharacteristicConfigurationDescriptor) ?
                (ClientCharacteristicConfigurationDescriptor) descr : null;
    }
}
