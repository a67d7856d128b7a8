/*
 * Converts v1 priority modes into PriorityModeEnum through evaluatePriorityMode: PRIORITYON gives
 * FORCE_ON_DOWN and PRIORITYOFF gives FORCE_OFF_UP.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.PriorityModeEnum;

public enum PriorityModeMappingV1 {

	
	PRIORITYON(PriorityModeEnum.FORCE_ON_DOWN),
	PRIORITYOFF(PriorityModeEnum.FORCE_OFF_UP);

	PriorityModeEnum priotityModeV2;

	PriorityModeMappingV1(PriorityModeEnum priotityModeV2){
		this.priotityModeV2=priotityModeV2;
	}

	public PriorityModeEnum evaluatePriorityMode(){
		return priotityModeV2;
	}
}
