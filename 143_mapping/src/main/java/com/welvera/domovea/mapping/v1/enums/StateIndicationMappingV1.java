/*
 * Converts v1 state indication variants into OperatingModeStatusTypeEnum through
 * evaluateOperatingModeStatusTypeEnum; NONE becomes DONT_USE, and the other two keep only their
 * NORMAL or ADVANCED prefix.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.OperatingModeStatusTypeEnum;

public enum StateIndicationMappingV1 {

	
	NONE(OperatingModeStatusTypeEnum.DONT_USE),
	NORMALHAGER(OperatingModeStatusTypeEnum.NORMAL),
	ADVANCEDBERKER(OperatingModeStatusTypeEnum.ADVANCED);

	OperatingModeStatusTypeEnum valueV2;

	StateIndicationMappingV1(OperatingModeStatusTypeEnum valueV2){
			this.valueV2=valueV2;
	}

	public OperatingModeStatusTypeEnum evaluateOperatingModeStatusTypeEnum(){
			return valueV2;
	}
}
