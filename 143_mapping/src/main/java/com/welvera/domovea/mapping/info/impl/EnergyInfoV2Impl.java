/*
 * Energy device V2 info; after the common fixes, it rewrites displayMode and timeForWaterLeak from
 * upper-cased V1 enum names and derives updateMode from pulseWeight. An absent property is
 * skipped, and an unknown name makes valueOf throw IllegalArgumentException.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.DisplayModeEnum;
import com.welvera.domovea.devices.enums.UpdateModeEnum;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.AlertThresholdLeakageMappingV1;
import com.welvera.domovea.mapping.v1.enums.DisplayModeMappingV1;

public class EnergyInfoV2Impl extends DeviceInfoV2Impl {
	public EnergyInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
		super(deviceInfoV1);
	}

	protected void fixeProperties() {
		super.fixeProperties();

		fixeDisplayModeEnum();
		fixeUpdateModeEnum();
		fixeAlertThresholdLeakage();
	}

	private void fixeDisplayModeEnum() {
		String value = getProperty("displayMode");
		if (value != null) {
			DisplayModeEnum displayMode = DisplayModeMappingV1.valueOf(value.toUpperCase()).evaluateDisplayMode();
			setProperty("displayMode", displayMode.toString());
		}
	}

	/**
	 * A pulseWeight that differs from 1 by more than 0.000001 sets updateMode to PULSE: "0.5"
	 * does, while "1.0" leaves updateMode untouched. A non-numeric value throws
	 * NumberFormatException.
	 */
	private void fixeUpdateModeEnum() {
		String value = getProperty("pulseWeight");
		if (value != null) {
			double pulseValue = Double.parseDouble(value);
			if (Math.abs(pulseValue - 1) > 0.000001) {
				setProperty("updateMode", UpdateModeEnum.PULSE.toString());
			}
		}
	}

	private void fixeAlertThresholdLeakage() {
		String value = getProperty("timeForWaterLeak");
		if (value != null) {
			// Stores the leak delay as the decimal text of the int that the V1 constant evaluates
			// to.
			int timeForWaterLeak = AlertThresholdLeakageMappingV1.valueOf(value.toUpperCase())
					.evaluateTimeForWaterLeak();
			setProperty("timeForWaterLeak", Integer.toString(timeForWaterLeak));
		}
	}
}
