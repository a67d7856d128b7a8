package com.zalnoren.mbs.impl.services.da.hdm.util.async;

import com.zalnoren.mbs.impl.services.da.common.util.CommonUtility;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.util.async.DCOOperationAsyncRequest;

import java.security.AccessControlContext;

/*
 * This class represents the asynchronous request for invoking an operation of a 
 * device class object of a device extracted by given object class from a device.
 */

public class OperationRequestImpl extends DCORequest 
		implements DCOOperationAsyncRequest {

	/* 
	 * The operation's name to be invoked by this request.
	 */
	private String operation;
	
	/* 
	 * The arguments of the operation of asynchronous request. 
	 */
	private Object[] params;
	
	/* 
	 * The string representation of the operation's parameters.
	 */
    private String paramsString;
	
	public OperationRequestImpl(HomeDevice device, String deviceClass, 
			String operation, Object[] params, long timeToLive,
			AccessControlContext acc) {
		super(device, deviceClass, timeToLive, acc);
		this.operation = operation;
		this.params = params;
        // The argument text is built once here, so later changes to elements of the params array
        // are not reflected in debug output.
        paramsString = CommonUtility.arrayToString(params);
	}
	
	/**
	 * Gets the name of the operation that will be invoked in this request.
	 * @return The operation's name
	 */
	public String getDCOOperation() {
		return operation;
	}
	
	/**
	 * Gets the arguments for the operation which will be invoked in this 
	 * request.
	 * @return The operation's arguments.
	 */
	public Object[] getDCOOperationArguments() {
		// The caller's array is returned as is, so changes through it affect this request.
		return params;
	}
	
	/**
	 * Gets all information about this request.
	 * @return A string representation of the information for this request
	 */
	public String getDebugInfo() {
		StringBuffer debugInfo = new StringBuffer(128);
		debugInfo.append(" device : ");
		debugInfo.append(device.getUID());
		debugInfo.append(", device class : ");
		debugInfo.append(deviceClass);
		debugInfo.append(", operation : ");
		debugInfo.append(operation);
		debugInfo.append(", arguments : ");
		debugInfo.append(paramsString);
		debugInfo.append(" timeToLive : ");
		debugInfo.append(timeToLive);
		return debugInfo.toString();
	}
	
	/**
	 * Gets the type of the request. 
	 * @return The type of the request
	 */
	public byte getRequestType() {
		// Type code 3, distinct from the other request types.
		return 3;
	}
}
