/*
 * Converts v1 shutter open-state indication formats into ShutterOpenStateIndicationTypeEnum
 * values, which evaluateShutterOpenStateIndicationTypeEnum returns.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.ShutterOpenStateIndicationTypeEnum;

public enum ShutterOpenStateIndicationTypeMappingV1 {

	NONE(ShutterOpenStateIndicationTypeEnum.NONE),
	ONEBYTE(ShutterOpenStateIndicationTypeEnum.ONE_BYTE),
	/**
	 * TWOBITS maps to TWO_TIMES_ONE_BIT, and NONE passes through as the v2 NONE constant.
	 */
	TWOBITS(ShutterOpenStateIndicationTypeEnum.TWO_TIMES_ONE_BIT);

	ShutterOpenStateIndicationTypeEnum		shutterOpenStateIndicationTypeEnumEnumV2;

	ShutterOpenStateIndicationTypeMappingV1(ShutterOpenStateIndicationTypeEnum 		shutterOpenStateIndicationTypeEnumEnumV2){
		this.shutterOpenStateIndicationTypeEnumEnumV2=shutterOpenStateIndicationTypeEnumEnumV2;
	}

	public ShutterOpenStateIndicationTypeEnum evaluateShutterOpenStateIndicationTypeEnum(){
		return shutterOpenStateIndicationTypeEnumEnumV2;
	}
}
