/*
 * Converts v1 shifting ranges into TemperatureAdjustingDeltaEnum values; each constant keeps its
 * target in valueV2, and evaluateTemperatureAdjustingDeltaEnum returns it.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.TemperatureAdjustingDeltaEnum;

public enum ShiftingRangeMappingV1 {

				
	/**
	 * Each name carries its delta digits unchanged into the target, so RANGE05 gives PLUS_MINUS_05
	 * and RANGE10 gives PLUS_MINUS_10; the mapping is one to one across all eleven constants.
	 */
	RANGE05(TemperatureAdjustingDeltaEnum.PLUS_MINUS_05),
	RANGE1(TemperatureAdjustingDeltaEnum.PLUS_MINUS_1),
	RANGE2(TemperatureAdjustingDeltaEnum.PLUS_MINUS_2),
	RANGE3(TemperatureAdjustingDeltaEnum.PLUS_MINUS_3),
	RANGE4(TemperatureAdjustingDeltaEnum.PLUS_MINUS_4),
	RANGE5(TemperatureAdjustingDeltaEnum.PLUS_MINUS_5),
	RANGE6(TemperatureAdjustingDeltaEnum.PLUS_MINUS_6),
	RANGE7(TemperatureAdjustingDeltaEnum.PLUS_MINUS_7),
	RANGE8(TemperatureAdjustingDeltaEnum.PLUS_MINUS_8),
	RANGE9(TemperatureAdjustingDeltaEnum.PLUS_MINUS_9),
	RANGE10(TemperatureAdjustingDeltaEnum.PLUS_MINUS_10);


	
		/**
		 * Assigned once in the constructor, and no setter exists, so the target of a constant is
		 * fixed.
		 */
		TemperatureAdjustingDeltaEnum 	valueV2;
	
		/**
		 * Constructor
		 * @param valueV2
		 */
	ShiftingRangeMappingV1( TemperatureAdjustingDeltaEnum 	valueV2){
			this.valueV2=valueV2;
		}

		/**
		 * Retrieve the {@link com.welvera.domovea.devices.enums.TemperatureAdjustingDeltaEnum} associated to the v1 equivalent
		 * @return {@link com.welvera.domovea.devices.enums.TemperatureAdjustingDeltaEnum}
		 */
		public TemperatureAdjustingDeltaEnum evaluateTemperatureAdjustingDeltaEnum(){
			return valueV2;
		}
}
