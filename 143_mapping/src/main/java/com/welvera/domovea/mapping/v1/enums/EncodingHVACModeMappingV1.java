/*
 * Converts each v1 HVAC mode encoding into an OperatingModeFormatEnum through
 * evaluateOperatingModeFormatEnum; NONE maps to DONT_USE and FOURBITS maps to FOUR_TIMES_ONE_BIT.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.OperatingModeFormatEnum;

public enum EncodingHVACModeMappingV1 {

	NONE(OperatingModeFormatEnum.DONT_USE),
	ONEBYTE(OperatingModeFormatEnum.ONE_BYTE),
	FOURBITS(OperatingModeFormatEnum.FOUR_TIMES_ONE_BIT);

	OperatingModeFormatEnum valueV2;

	/**
	 * Constructor
	 */
	EncodingHVACModeMappingV1(OperatingModeFormatEnum valueV2){
		this.valueV2=valueV2;
	}

	public OperatingModeFormatEnum evaluateOperatingModeFormatEnum(){
		return valueV2;
	}
}
