/*
 * Reads and writes the immediate alert level as one unsigned byte: getAlertLevel decodes the
 * stored value with BtUtils and maps it to an AlertLevel, while setAlertLevel range-checks the
 * level and encodes it with BtUtils before the inherited writeValue.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.ImmediateAlertLevelCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.AlertLevel;
import com.zalnoren.mbs.services.btle.utils.BtUtils;

public class ImmediateAlertLevelCharacteristicImpl extends BaseCharacteristic
				implements ImmediateAlertLevelCharacteristic {
	public ImmediateAlertLevelCharacteristicImpl(
			GattCharacteristic gattCharacteristic) {
		super(gattCharacteristic);
	}

	public AlertLevel getAlertLevel() throws GattException {
		byte[] v = getValue(true);
		// A null read is decoded as level 0.
		if (v == null) {
			v = new byte[] {0};
		}
		// 17 is the UINT8 value format
		return AlertLevel.getAlertLevel((short) BtUtils.characteristicGetIntValue(v,
						17, 0));
	}

	public void setAlertLevel(AlertLevel alert) throws GattException {

		short alertInt = alert.getValue();

		// Only 0 to 255 fits a UINT8; for example 300 throws IllegalArgumentException and nothing
		// is written.
		if (alertInt >= 0 && alertInt <= 255) {

			byte[] v = BtUtils
					.characteristicSetIntValue(alertInt,
									17);

			writeValue(v, true);
		}
		else {
			// Thrown before any write, so the stored level is left unchanged.
			throw new IllegalArgumentException("Out of range! : " + alertInt);
		}
	}

	protected String getClassName() {
		return "ImmediateAlertLevelCharacteristic";
	}
}
