package com.zalnoren.mbs.services.hdm.util.async;

import com.zalnoren.mbs.services.hdm.HomeDeviceException;

/**
 * Interface whose objects will receive the asynchronous method execution results.
 */
public interface AsyncCallback {

	/**
	 * Holds the asynchronous method execution result.
	 *
	 * @param result
	 *            the asynchronous method execution result
	 */
	public void result(Object result);

	/**
	 * Notifies a listener that an exception occurred. The exception is
	 * HomeDeviceException, because the asynchronous method could throw such
	 * kind of exception.
	 *
	 * @param exception
	 *            the occurred exception
	 */
	public void exceptionOccurred(HomeDeviceException exception);
}
