/*
 * Reads and writes this characteristic as a SystemConfigurations object, and leaves the transfer
 * itself to the inherited getValue and writeValue. A null read is replaced by two zero bytes, so
 * the SystemConfigurations constructor always gets an array, never null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.SystemConfigurationsCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type.SystemConfigurations;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class SystemConfigurationsCharacteristicImpl extends BaseCharacteristic implements SystemConfigurationsCharacteristic {

    public SystemConfigurationsCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider) {
        super(characteristic, service, provider, "System Configurations Characteristic");
    }

    @Override
    public SystemConfigurations getSystemConfigurations() throws GattException {
        byte[] data = getValue(true);

        if (data == null) {
            // Two bytes is the all-zero configuration this getter falls back on.
            data = new byte[]{0, 0};
        }

        return new SystemConfigurations(data);
    }

    @Override
    public void setSystemConfigurations(SystemConfigurations data) throws GattException {
        // Sends the object's own byte encoding. A null argument throws NullPointerException before
        // any write.
        writeValue(data.getBytesData(), true);
    }
}
