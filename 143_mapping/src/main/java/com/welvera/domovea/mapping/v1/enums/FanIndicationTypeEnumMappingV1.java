/*
 * Converts v1 fan indication constants into FanIndicationTypeEnum values through
 * evaluateFanIndicationType.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.FanIndicationTypeEnum;

public enum FanIndicationTypeEnumMappingV1 {

	/**
	 * NONE and NO_INDICATION both give NO_INDICATION, so either v1 spelling produces the same
	 * result.
	 */
	NONE(FanIndicationTypeEnum.NO_INDICATION),
	NO_INDICATION(FanIndicationTypeEnum.NO_INDICATION),
	ONOFF(FanIndicationTypeEnum.ONOFF),
	PERCENTAGE(FanIndicationTypeEnum.PERCENTAGE),
	VALUE(FanIndicationTypeEnum.VALUE);

	FanIndicationTypeEnum typeV2;

	FanIndicationTypeEnumMappingV1(FanIndicationTypeEnum type) {
		this.typeV2 = type;
	}

	public FanIndicationTypeEnum evaluateFanIndicationType() {
		return typeV2;
	}


}
