package com.zalnoren.mbs.services.cameras.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

import java.util.Map;

/**
 * Specifies Basic HTTP Actuator operation.
 */
@Deprecated
public interface BasicHTTPActuator {

	// Specifies sendGetRequest HDM operation.
	static final String OPERATION_GET_REQUEST 	= "sendGetRequest";
	
	/**
	 * Makes a HTTP GET request to the camera.
	 * @param endPoint - the camera endpoint.
	 * @param params - URL params.
	 * @return response data, if any.
	 * @throws HomeDeviceException if sending the request fails.
	 */
	String sendGetRequest(String endPoint, Map params) throws HomeDeviceException;
	
}
