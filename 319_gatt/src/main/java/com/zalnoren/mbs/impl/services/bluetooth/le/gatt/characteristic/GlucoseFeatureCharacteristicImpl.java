/*
 * Wraps the glucose feature characteristic: getGlucoseFeature reads the raw value through the
 * inherited getValue and builds a new GlucoseFeature object from those bytes on each call.
 */
package com.zalnoren.mbs.impl.services.bluetooth.le.gatt.characteristic;

import com.zalnoren.mbs.services.btle.GattCharacteristic;
import com.zalnoren.mbs.services.btle.GattException;
import com.zalnoren.mbs.services.btle.gatt.characteristic.GlucoseFeatureCharacteristic;
import com.zalnoren.mbs.services.btle.gatt.type.GlucoseFeature;

public class GlucoseFeatureCharacteristicImpl extends BaseCharacteristic
				implements GlucoseFeatureCharacteristic {
	public GlucoseFeatureCharacteristicImpl(GattCharacteristic gattCharac) {
		super(gattCharac);
	}

	public GlucoseFeature getGlucoseFeature() throws GattException {
		byte[] v = getValue(true);
		// A null read becomes two zero bytes, so the GlucoseFeature constructor always receives an
		// array.
		if (v == null) {
			v = new byte[] {0, 0};
		}
		return new GlucoseFeature(v);
	}

	protected String getClassName() {
		return "GlucoseFeatureCharacteristic";
	}
}
