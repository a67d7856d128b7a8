/*
 * Converts v1 setpoint adjustment types into HowToSetTemperatureSetpointEnum through
 * evaluateHowToSetTemperatureSetpointEnum.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.HowToSetTemperatureSetpointEnum;

public enum SetPointTemperatureTypeMappingV1 {

	/**
	 * Three pairs of v1 names share a target: NONE and DONOTADJUST give DONT_USE, NORMAL and
	 * DIRECTLY give DIRECTLY, and SHIFTING and BY05DEGREESOFFSET give BY_05_DEGREES_STEPS.
	 */
	NONE(HowToSetTemperatureSetpointEnum.DONT_USE),
	NORMAL(HowToSetTemperatureSetpointEnum.DIRECTLY),
	SHIFTING(HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS),
	DONOTADJUST(HowToSetTemperatureSetpointEnum.DONT_USE),
	DIRECTLY(HowToSetTemperatureSetpointEnum.DIRECTLY),
	BY05DEGREESOFFSET(HowToSetTemperatureSetpointEnum.BY_05_DEGREES_STEPS),
	/**
	 * The two ATC constants are the only ones with targets of their own.
	 */
	ATC2BYTES(HowToSetTemperatureSetpointEnum.ATC_2_BYTES),
	ATC8BYTES(HowToSetTemperatureSetpointEnum.ATC_8_BYTES);

	HowToSetTemperatureSetpointEnum valueV2;

	SetPointTemperatureTypeMappingV1( HowToSetTemperatureSetpointEnum valueV2){
		this.valueV2=valueV2;
	}

	public HowToSetTemperatureSetpointEnum evaluateHowToSetTemperatureSetpointEnum(){
		return valueV2;
	}
}
