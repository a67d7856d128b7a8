/*
 * Generic device V2 info; after the common read-indication fix, it rewrites roundingMode,
 * datapointType and readWriteMode from upper-cased V1 enum names to the text of their V2 enum
 * values.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.devices.enums.KnxDatapointTypeEnum;
import com.welvera.domovea.devices.enums.ReadWriteModeEnum;
import com.welvera.domovea.devices.enums.RoundingModeEnum;
import com.welvera.domovea.mapping.info.DeviceInfoV1;
import com.welvera.domovea.mapping.v1.enums.KnxDatapointTypeMappingV1;
import com.welvera.domovea.mapping.v1.enums.ReadWriteModeMappingV1;
import com.welvera.domovea.mapping.v1.enums.RoundingModeMappingV1;

public class GenericDeviceInfoV2Impl extends DeviceInfoV2Impl {
	public GenericDeviceInfoV2Impl(DeviceInfoV1 deviceInfoV1) {
		super(deviceInfoV1);
	}

	protected void fixeProperties() {
		super.fixeProperties();
		fixeRoundingModeEnum();
		fixeKnxDatapointTypeEnum();
		fixeReadWriteModeEnum();
	}

	/**
	 * Each fix skips an absent property; a value that names no V1 constant after upper-casing
	 * makes valueOf throw IllegalArgumentException.
	 */
	private void fixeRoundingModeEnum() {
		String value = getProperty("roundingMode");
		if (value != null) {
			RoundingModeEnum mode = RoundingModeMappingV1.valueOf(value.toUpperCase()).evaluateRoundingMode();
			setProperty("roundingMode", mode.toString());
		}
	}

	/**
	 * The datapoint type is stored as the text of the V2 KnxDatapointTypeEnum constant that the V1
	 * constant evaluates to.
	 */
	private void fixeKnxDatapointTypeEnum() {
		String value = getProperty("datapointType");
		if (value != null) {
			KnxDatapointTypeEnum type = KnxDatapointTypeMappingV1.valueOf(value.toUpperCase())
					.evaluateDatapointType();
			setProperty("datapointType", type.toString());
		}
	}

	private void fixeReadWriteModeEnum() {
		String value = getProperty("readWriteMode");
		if (value != null) {
			ReadWriteModeEnum mode = ReadWriteModeMappingV1.valueOf(value.toUpperCase()).evaluateReadWriteMode();
			setProperty("readWriteMode", mode.toString());
		}
	}
}
