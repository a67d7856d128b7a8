/*
 * Converts the v1 rounding precisions UNIT, TENTH and HUNDREDTH into the RoundingModeEnum
 * constants of the same names, which evaluateRoundingMode returns.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.RoundingModeEnum;

public enum RoundingModeMappingV1 {

	
	UNIT(RoundingModeEnum.UNIT),
	TENTH(RoundingModeEnum.TENTH),
	HUNDREDTH(RoundingModeEnum.HUNDREDTH);

	RoundingModeEnum roundingModeV2;

	RoundingModeMappingV1( RoundingModeEnum roundingModeV2){
		this.roundingModeV2=roundingModeV2;
	}

	public RoundingModeEnum evaluateRoundingMode(){
		return roundingModeV2;
	}
}
