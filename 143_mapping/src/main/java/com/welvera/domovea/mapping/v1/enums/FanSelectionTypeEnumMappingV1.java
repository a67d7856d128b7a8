/*
 * Converts the two v1 fan selection constants, ONOFF and PERCENTAGE, into the FanSelectionTypeEnum
 * constants of the same names through evaluateFanSelectionType.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.FanSelectionTypeEnum;

public enum FanSelectionTypeEnumMappingV1 {


	ONOFF(FanSelectionTypeEnum.ONOFF),
	PERCENTAGE(FanSelectionTypeEnum.PERCENTAGE);

	FanSelectionTypeEnum typeV2;

	FanSelectionTypeEnumMappingV1(FanSelectionTypeEnum type) {
		this.typeV2 = type;
	}

	public FanSelectionTypeEnum evaluateFanSelectionType() {
		return typeV2;
	}


}
