/*
 * Reads and writes a device name of up to 20 ASCII chars on a wrapped characteristic. Shorter
 * names get a NUL terminator on write, and reads cut the text at the first NUL.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.tdl.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic.DeviceNameCharacteristic;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

import java.nio.charset.Charset;

public class DeviceNameCharacteristicImpl extends BaseCharacteristic implements DeviceNameCharacteristic
{
    public DeviceNameCharacteristicImpl(GattCharacteristic characteristic, GattService service, GattProviderServiceImpl provider)
    {
        super(characteristic, service, provider, "Device Name Characteristic");
    }

    @Override
    public String getDeviceName() throws GattException
    {
        // The READ bit check runs first, then the bytes are decoded with the platform default
        // charset.
        String value = new String(this.getValue(true));

        // 20-char names are stored without termination
        if (value.indexOf((char) 0) == -1)
        {
            return value;
        }

        // Cuts at the first NUL, so "Sensor", a NUL and leftover bytes read back as "Sensor".
        return value.substring(0, value.indexOf((char) 0));
    }

    @Override
    public void setDeviceName(String deviceName) throws GattException
    {
        // Length is checked before the charset, so a 21-char non-ASCII name gets the length error.
        if (deviceName.length() > 20)
        {
            throw new IllegalArgumentException("A TDL device name is limited to 20 characters only.");
        }

        if (!Charset.forName("US-ASCII").newEncoder().canEncode(deviceName))
        {
            throw new IllegalArgumentException("The passed string contains non-ASCII chars!");
        }

        // 20-char device names are sent without termination
        if (deviceName.length() == 20)
        {
            this.writeValue(deviceName.getBytes(), true);
        }
        else
        {
            // otherwise zero-termination (null-char) is required
            this.writeValue((deviceName + (char) 0).getBytes(), true);
        }
    }
}
