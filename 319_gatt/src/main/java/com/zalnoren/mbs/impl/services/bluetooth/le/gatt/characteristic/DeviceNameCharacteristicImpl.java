/*
 * Reads and writes the device name as UTF-8 text, using Utils for the byte conversions and
 * BaseCharacteristic for the read and write property checks.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Utils;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.DeviceNameCharacteristic;

public class DeviceNameCharacteristicImpl extends BaseCharacteristic implements DeviceNameCharacteristic  {
	
	public DeviceNameCharacteristicImpl(GattCharacteristic characteristic) {
		super(characteristic);
	}

	@Override
	public String getDeviceName() throws GattException {
		byte[] value = getValue(true);
		// A null value yields "", and a name padded with zero bytes is cut at the first zero.
		return Utils.bytesToUTF8String(value);
	}

	@Override
	public void setDeviceName(String name) throws GattException {
		// A null name becomes an empty array, so writeValue receives an empty array, not null.
		byte[] value = Utils.UTF8StringToBytes(name);	
		writeValue(value, true);
	}
	
	@Override
	protected String getClassName() {
		return "DeviceNameCharacteristic";
	}

}
