/*
 * Converts v1 thermostat installation types one to one into ThermostatInstallationTypeEnum through
 * evaluateThermostatInstallationTypeEnum: HEATING gives ONLY_HEATING, COOLING gives ONLY_COOLING
 * and HEATINGCOOLING gives HEATING_AND_COOLING.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.ThermostatInstallationTypeEnum;

public enum ThermostatTypeMappingV1 {

	HEATING(ThermostatInstallationTypeEnum.ONLY_HEATING),
	HEATINGCOOLING(ThermostatInstallationTypeEnum.HEATING_AND_COOLING),
	COOLING(ThermostatInstallationTypeEnum.ONLY_COOLING);

	ThermostatInstallationTypeEnum valueV2;

	ThermostatTypeMappingV1( ThermostatInstallationTypeEnum valueV2){
		this.valueV2=valueV2;
	}

	public ThermostatInstallationTypeEnum evaluateThermostatInstallationTypeEnum(){
		return valueV2;
	}
}
