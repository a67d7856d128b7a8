/*
 * Reads and writes this characteristic's value as an EnvironmentalThresholds object, and leaves
 * the GATT transfer to the inherited getValue and writeValue. When a read returns null, six zero
 * bytes are parsed instead, so the EnvironmentalThresholds constructor never receives null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.EnvironmentalThresholdsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.EnvironmentalThresholds;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class EnvironmentalThresholdsCharacteristicImpl extends BaseCharacteristic implements EnvironmentalThresholdsCharacteristic {

    public EnvironmentalThresholdsCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "Environmental Thresholds Characteristic");
    }

    @Override
    public EnvironmentalThresholds getEnvironmentalThresholds() throws GattException {
        byte[] data = getValue(true);

        if (data == null) {
            // Six bytes matches the size this reader expects for an all-zero thresholds value.
            data = new byte[]{0, 0, 0, 0, 0, 0};
        }

        return new EnvironmentalThresholds(data);
    }

    @Override
    public void setEnvironmentalThresholds(EnvironmentalThresholds data) throws GattException {
        // Sends exactly the bytes the object reports. A null argument throws NullPointerException
        // here, before anything is written.
        writeValue(data.getBytesData(), true);
    }
}
