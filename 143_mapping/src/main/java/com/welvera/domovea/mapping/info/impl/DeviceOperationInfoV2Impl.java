/*
 * Immutable result of an operation lookup, holding the V2 operation, its V2 parameter value and
 * the mapping's flag for reusing the V1 parameter value. All three are set once in the constructor
 * and have no setters.
 */
package com.welvera.domovea.mapping.info.impl;

import com.welvera.domovea.mapping.info.DeviceOperationInfoV2;

public class DeviceOperationInfoV2Impl implements DeviceOperationInfoV2{
	private String operation;
	private String parameterValue;
	private boolean useSameParameterValueV1;
	
	public DeviceOperationInfoV2Impl(String operation, String parameterValue, boolean useSameParameterValueV1) {
		super();
		this.operation = operation;
		this.parameterValue = parameterValue;
		this.useSameParameterValueV1 = useSameParameterValueV1;
	}

	public String getOperation() {
		return operation;
	}

	public String getParameterValue() {
		return parameterValue;
	}
	
	public boolean useSameParameterValueV1() {
		return useSameParameterValueV1;
	}

}
