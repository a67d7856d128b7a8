/*
 * Reads and writes the measurement interval as an unsigned 16-bit value and exposes its
 * configuration and valid range descriptors. Both descriptors are looked up by field initializers,
 * which Java runs after the superclass constructor and before the constructor body, so the body
 * can then give the valid range the same UINT16 format used by the getter and setter.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.impl.services.bluetooth.le.gatt.descriptor.ValidRangeDescriptorImpl;
import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.MeasurementIntervalCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ClientCharacteristicConfigurationDescriptor;
import com.zalnoren.mbs.services.btle.gatt.descriptor.ValidRangeDescriptor;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class MeasurementIntervalCharacteristicImpl extends BaseCharacteristic
				implements MeasurementIntervalCharacteristic {

	private final ClientCharacteristicConfigurationDescriptor configuration = (ClientCharacteristicConfigurationDescriptor) getDescriptor("2902");
	private final ValidRangeDescriptor validRange = (ValidRangeDescriptor) getDescriptor("2906");

	public MeasurementIntervalCharacteristicImpl(GattCharacteristic gattCharac) {
		super(gattCharac);
		// the valid range uses the characteristic's UINT16 (18) value format
		if (validRange != null && validRange instanceof ValidRangeDescriptorImpl) {
			((ValidRangeDescriptorImpl) validRange)
					.setCharacteristicValueFormat(18);
		}

	}

	public int getMeasurementInterval() throws GattException {
		byte[] v = getValue(true);
		// A null read is decoded as two zero bytes, giving an interval of 0.
		if (v == null) {
			v = new byte[] {0, 0};
		}
		return BtUtils.characteristicGetIntValue(v,
						18, 0);
	}

	public void setMeasurementInterval(int updateIntervalInSeconds) throws GattException {
		// The int goes straight to the UINT16 encoder; any range handling is up to BtUtils.
		byte[] v = BtUtils
				.characteristicSetIntValue(updateIntervalInSeconds,
								18);
		writeValue(v, true);
	}

  public ClientCharacteristicConfigurationDescriptor getClientCharacteristicConfigurationDescriptor() {
  	return configuration;
  }

	public ValidRangeDescriptor getValidRangeDescriptor() {
		return validRange;
	}

	protected String getClassName() {
		return "MeasurementIntervalCharacteristic";
	}
}
