/*
 * Exposes a camera's raw HTTP GET control as a device-class object with the single operation
 * sendGetRequest. Each request goes to the BasicHttpControl given at construction. A
 * CameraException is passed to the inherited updateHomeDeviceStatus instead of being thrown, so
 * the caller gets null rather than an error.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items;

import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraFIMProvider;
import com.zalnoren.mbs.impl.services.cameras.da.items.osgi.CameraMetaDeviceClass;
import com.zalnoren.mbs.services.cameras.CameraException;
import com.zalnoren.mbs.services.cameras.control.BasicHttpControl;
import com.zalnoren.mbs.services.cameras.da.items.BasicHTTPActuator;

import java.io.IOException;
import java.util.Map;

/**
 * Implementation of BasicHTTPActuator.
 * 
 */
public class BasicHTTPActuatorImpl extends CameraMetaDeviceClass implements BasicHTTPActuator {
	
	/**
	 * Control that carries out every request; it is set once in the constructor and never
	 * replaced.
	 */
	BasicHttpControl cameraControl;

	/**
	 * Constructor 
	 * @param cc
	 * @param fmp
	 */
	public BasicHTTPActuatorImpl(BasicHttpControl cc, CameraFIMProvider fmp) {
		super(fmp);
		this.cameraControl = cc;
	}

	/**
	 * @see com.zalnoren.mbs.services.cameras.da.items.BasicHTTPActuator#sendGetRequest(java.lang.String, java.util.Map)
	 */
	public String sendGetRequest(String uri, Map<String, String> params) throws IOException {
		// Stays null when the control throws a CameraException, so a null return is the caller's
		// only sign that the request failed.
		String result = null;
		try {
			result = cameraControl.sendGetRequest(uri, params);
		} catch(CameraException ce) {
			updateHomeDeviceStatus(ce);
		}
		
		return result;
	}

	/**
	 * @see com.zalnoren.mbs.services.da.items.DeviceClass#getDeviceClass()
	 */
	public String getDeviceClass() {
		return BasicHTTPActuator.class.getName();
	}

	/**
	 * @see com.zalnoren.mbs.services.da.items.DeviceClass#getOperationNames()
	 */
	public String[] getOperationNames() {
		// The only operation this class publishes.
		return new String[]{"sendGetRequest"};
	}

}
