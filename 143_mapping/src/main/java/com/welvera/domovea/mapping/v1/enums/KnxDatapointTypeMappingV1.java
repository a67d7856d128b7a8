/*
 * Converts v1 KNX datapoint type constants into KnxDatapointTypeEnum values through
 * evaluateDatapointType; each constant has a target of its own, so the mapping is one to one.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.KnxDatapointTypeEnum;

public enum KnxDatapointTypeMappingV1 {
	
	DATAPOINTTYPE5(KnxDatapointTypeEnum.DPT5),
	/**
	 * Only this percent variant maps to a subtype, DPT5_1, while plain DATAPOINTTYPE5 maps to
	 * DPT5.
	 */
	DATAPOINTTYPE5_PERCENT(KnxDatapointTypeEnum.DPT5_1),
	DATAPOINTTYPE6(KnxDatapointTypeEnum.DPT6),
	DATAPOINTTYPE7(KnxDatapointTypeEnum.DPT7),
	DATAPOINTTYPE8(KnxDatapointTypeEnum.DPT8),
	DATAPOINTTYPE9(KnxDatapointTypeEnum.DPT9),
	DATAPOINTTYPE10(KnxDatapointTypeEnum.DPT10),
	DATAPOINTTYPE12(KnxDatapointTypeEnum.DPT12),
	DATAPOINTTYPE13(KnxDatapointTypeEnum.DPT13),
	DATAPOINTTYPE14(KnxDatapointTypeEnum.DPT14),
	DATAPOINTTYPE16(KnxDatapointTypeEnum.DPT16);
	
	KnxDatapointTypeEnum datapointTypeV2;

	KnxDatapointTypeMappingV1(KnxDatapointTypeEnum datapointTypeV2){
		this.datapointTypeV2=datapointTypeV2;
	}

	public KnxDatapointTypeEnum evaluateDatapointType(){
		return datapointTypeV2;
	}
}
