package com.zalnoren.mbs.services.cameras.da.items;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.io.IOException;
import java.util.Map;

/**
 * This device class provides support for camera basic http control.
 * 
 * 
 */
@Item
@Name ("Camera Basic HTTP Actuator")
@Version ("1.0.0")
@Description ("Provides support for camera basic http control.")
public interface BasicHTTPActuator extends FunctionalItem {

	/**
	 * Operation to send http get request
	 */
	public static final String OPERATION_GET_REQUEST = "sendGetRequest";

	/**
	 * This operation sends http get request to specific camera.
	 * 
	 * @param uri a string representing the request URI.
	 * @param parameters a {@link Map} of parameters for the request.
	 * @return a {@link String} representing the response from the camera
	 * @throws IOException if a problem occurred while sending the get request.
	 */
	@Operation
	@Description("Operation to send http get request.")
	public String sendGetRequest(@Description("Define the request URI") String uri, @Description("Set of request parameters") Map<String, String> parameters)
			throws IOException;
}
