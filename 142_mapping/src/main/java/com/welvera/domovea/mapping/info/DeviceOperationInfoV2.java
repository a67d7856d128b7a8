/*
 * Returned by MappingService.getOperationV2: an operation, its parameter value and a
 * useSameParameterValueV1 flag.
 */
package com.welvera.domovea.mapping.info;

public interface DeviceOperationInfoV2 {

	public String getOperation();

	public String getParameterValue();

	public boolean useSameParameterValueV1();
}
