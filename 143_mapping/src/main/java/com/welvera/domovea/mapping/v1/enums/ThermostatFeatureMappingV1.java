/*
 * Converts v1 thermostat feature names into ThermostatTypeEnum through evaluateThermostatTypeEnum;
 * PERSONNALIZED and CUSTOM both give CUSTOM, while each remaining constant maps to the v2 constant
 * of its own name.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.ThermostatTypeEnum;

public enum ThermostatFeatureMappingV1 {

	PERSONNALIZED(ThermostatTypeEnum.CUSTOM),
	WELVERA(ThermostatTypeEnum.WELVERA),
	BERKER(ThermostatTypeEnum.BERKER),
	ATC(ThermostatTypeEnum.ATC),
	CUSTOM(ThermostatTypeEnum.CUSTOM);

	ThermostatTypeEnum valueV2;

	ThermostatFeatureMappingV1( ThermostatTypeEnum valueV2){
			this.valueV2=valueV2;
	}

	public ThermostatTypeEnum evaluateThermostatTypeEnum(){
			return valueV2;
	}
}
