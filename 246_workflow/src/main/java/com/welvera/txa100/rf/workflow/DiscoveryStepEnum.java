/*
 * Ordered discovery phases, each carrying a number equal to its position, from TP discovery
 * through product configuration.
 */
package com.welvera.txa100.rf.workflow;

import com.welvera.easy.services.workflow.WorkflowState;

public enum DiscoveryStepEnum implements WorkflowState {
	
	TP_PRODUCT_DISCOVERY(0)
	, TP_PRODUCT_ADDRESSING(1)
	, RF_PRODUCT_DISCOVERY(2)
	, CHANNELS_CREATION(3)
	, PRODUCT_VERSION_READING(4)
	, PRODUCT_CONFIGURATION(5);
	
	/**
	 * Fixed per constant, from 0 for the first phase up to 5 for the last.
	 */
	private int intValue;
	
	private DiscoveryStepEnum(int intValue) {
		this.intValue = intValue;
	}
	
	public int getIntValue() {
		return this.intValue;
	}
}
