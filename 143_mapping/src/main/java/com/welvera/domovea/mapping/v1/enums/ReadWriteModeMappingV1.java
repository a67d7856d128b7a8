/*
 * Converts v1 access modes into ReadWriteModeEnum through evaluateReadWriteMode; READWRITE becomes
 * READ_WRITE, while READ and WRITE keep their names.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.ReadWriteModeEnum;

public enum ReadWriteModeMappingV1 {

	
	READWRITE(ReadWriteModeEnum.READ_WRITE),
	READ(ReadWriteModeEnum.READ),
	WRITE(ReadWriteModeEnum.WRITE);

	ReadWriteModeEnum readWriteModeV2;

	ReadWriteModeMappingV1(ReadWriteModeEnum readWriteModeV2){
		this.readWriteModeV2=readWriteModeV2;
	}

	public ReadWriteModeEnum evaluateReadWriteMode(){
		return readWriteModeV2;
	}
}
