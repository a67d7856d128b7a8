/*
 * Reads the Self Test Result characteristic as a SelfTestResult value; it has no descriptor
 * accessor or write method of its own.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.provider.bcds.ciss.GattProviderServiceImpl;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic.SelfTestResultCharacteristic;
import com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type.SelfTestResult;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.GattService;

public class SelfTestResultCharacteristicImpl extends BaseCharacteristic implements SelfTestResultCharacteristic {

	public SelfTestResultCharacteristicImpl( final GattCharacteristic characteristic, final GattService service, final GattProviderServiceImpl provider ) {
		super( characteristic, service, provider, "Self Test Result Characteristic" );
	}
	
	
	@Override
	public SelfTestResult getSelfTestResult() throws GattException {
		// getValue(true) throws UnsupportedOperationException when the READ bit 0x02 is clear; a
		// null result becomes three zero bytes, so SelfTestResult is never built from null.
		byte[] data = getValue(true);
		if (data == null) {
			data = new byte[] { 0, 0, 0 };
		}
		return new SelfTestResult(data);
	}

}
