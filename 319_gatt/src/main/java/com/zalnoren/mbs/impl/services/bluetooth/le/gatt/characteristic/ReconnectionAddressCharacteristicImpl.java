/*
 * Reads and writes the reconnection address as a Bluetooth address string, converting between
 * bytes and text with Utils.bytesToBtAddress and Utils.btAddressToBytes around the inherited
 * getValue and writeValue.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.Utils;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ReconnectionAddressCharacteristic;

public class ReconnectionAddressCharacteristicImpl extends BaseCharacteristic
				implements ReconnectionAddressCharacteristic {
	public ReconnectionAddressCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public String getReconnectionAddress() throws GattException {
		byte[] v = getValue(true);
		// A null read is replaced by six zero bytes before formatting.
		if (v == null)
			v = new byte[] { 0, 0, 0, 0, 0, 0 };
		return Utils.bytesToBtAddress(v);
	}

	public void setReconnectionAddress(String address) throws GattException {

		// Whatever byte array the parser returns is written as is.
		byte[] addr = Utils.btAddressToBytes(address);
		writeValue(addr, true);

	}

	protected String getClassName() {
		return "ReconnectionAddressCharacteristic";
	}
}
