package com.ge.dspnet.umf.core.api.internal;

/**
 * The IEndpointRegistrationCallback is called when new configuration data becomes available
 *
 */
public interface IEndpointRegistrationCallback {
	/**
	 * operationType is one of CREATE, UPDATE, DELETE or ERROR. configData is the raw configuration
	 * payload for that endpoint id.
	 */
	public void configAvailable(FcsConfigOperationType operationType, String fcsEndpointId, byte[] configData);
}
