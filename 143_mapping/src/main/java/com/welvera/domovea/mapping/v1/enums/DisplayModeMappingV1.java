/*
 * Converts v1 display mode names into DisplayModeEnum values; two v1 naming schemes share the
 * targets, so POWER and ONLYFLOWVALUE both give ONLY_FLOW.
 */
package com.welvera.domovea.mapping.v1.enums;

import com.welvera.domovea.devices.enums.DisplayModeEnum;

public enum DisplayModeMappingV1 {

	POWER( DisplayModeEnum.ONLY_FLOW),
	ENERGY( DisplayModeEnum.ONLY_INDEX),
	POWERANDENERGY( DisplayModeEnum.BOTH),
	ONLYCOUNTVALUE( DisplayModeEnum.ONLY_INDEX),
	ONLYFLOWVALUE( DisplayModeEnum.ONLY_FLOW),
	COUNTANDFLOWVALUE( DisplayModeEnum.BOTH);

	DisplayModeEnum displayModeV2;

	DisplayModeMappingV1( DisplayModeEnum displayModeEnumV2) {
		this.displayModeV2 = displayModeEnumV2;
	}

	/**
	 * Several constants return the same value, so a value cannot be turned back into a single v1
	 * name.
	 */
	public DisplayModeEnum evaluateDisplayMode() {
		return displayModeV2;
	}



}
