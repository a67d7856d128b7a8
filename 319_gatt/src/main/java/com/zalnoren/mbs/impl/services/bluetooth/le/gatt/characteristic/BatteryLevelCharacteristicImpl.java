/*
 * Exposes the battery level as a number and caches two descriptors found at construction,
 * presentation format (2904) and client configuration (2902). The constructor's casts rely on
 * BaseCharacteristic's registry mapping those UUIDs to wrapper classes; if getDescriptor returns
 * null, the field stays null.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.BatteryLevelCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.CharacteristicPresentationFormatDescriptor;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class BatteryLevelCharacteristicImpl extends BaseCharacteristic implements BatteryLevelCharacteristic{
	
	private final CharacteristicPresentationFormatDescriptor format;
	private final ClientCharacteristicConfigurationDescriptor configuration;
	
	public BatteryLevelCharacteristicImpl(GattCharacteristic characteristic) {
		super(characteristic);
     
		format = (CharacteristicPresentationFormatDescriptor)getDescriptor("2904");
		configuration = (ClientCharacteristicConfigurationDescriptor)getDescriptor("2902");
	}
	
	@Override
	public CharacteristicPresentationFormatDescriptor getCharacteristicPresentationFormatDescriptor() {
		return format;
	}
	
	@Override
	public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
		return configuration;
	}

	public short getBatteryLevel() throws GattException{
		byte[] value = getValue(true);
		// A null value falls back to a single zero byte, so the level reads as 0; short holds any
		// unsigned 8-bit value from 0 to 255.
		if(value == null)
			value = new byte[]{0};
		
		// 17 = unsigned 8-bit format
		return (short)BtUtils.characteristicGetIntValue(value , 17, 0);
	}
	
	@Override
	protected String getClassName() {
		return "BatteryLevelCharacteristic";
	}
}
