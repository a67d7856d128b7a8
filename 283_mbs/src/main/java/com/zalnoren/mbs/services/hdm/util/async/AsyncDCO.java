package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl;
import com.zalnoren.mbs.services.hdm.HomeDevice;

/**
 * The <code>AsyncDCO</code> class asynchronously calls the device class
 * object properties and methods. All calls are asynchronous. Immediately after
 * a call, the caller's application continues to execute. The result of the
 * execution of the called property or method is returned later to the caller
 * via the supplied <code>AsyncCallback</code> object passed to a call method.
 */
public class AsyncDCO {

	/** Private constructor. This class cannot be instantiated. */
	private AsyncDCO() {

	}

	/**
	 * @see com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl#getProperty
	 */
	public static void getProperty(AsyncCallback asyncCallback, HomeDevice device, String deviceClass, String property) {
		// Every call returns at once; the value or a HomeDeviceException arrives later through the
		// callback.
		AsyncDCOImpl.getProperty(asyncCallback, device, deviceClass, property);
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl#setProperty
	 */
	public static void setProperty(AsyncCallback asyncCallback, HomeDevice device, String deviceClass, String property,
			Object object) {
		AsyncDCOImpl.setProperty(asyncCallback, device, deviceClass, property, object);
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl#invokeOperation
	 */
	public static void invokeOperation(AsyncCallback asyncCallback, HomeDevice device, String deviceClass,
			String operation, Object[] arguments) {
		AsyncDCOImpl.invokeOperation(asyncCallback, device, deviceClass, operation, arguments);
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl#removeRequests(AsyncCallback)
	 */
	public static void removeRequests(AsyncCallback asynccallback) {
		// Pending requests are dropped by callback, or below by device, through the same
		// implementation.
		AsyncDCOImpl.removeRequests(asynccallback);
	}

	/**
	 * @see com.zalnoren.mbs.impl.services.hdm.util.async.AsyncDCOImpl#removeRequests(HomeDevice)
	 */
	public static void removeRequests(HomeDevice device) {
		AsyncDCOImpl.removeRequests(device);
	}
}
