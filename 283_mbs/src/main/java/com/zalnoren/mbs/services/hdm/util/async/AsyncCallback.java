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

	/**
	 * Holds the result of a background request.
	 *
	 * @param request
	 *            the request
	 * @param result
	 *            the request's result
	 */
	public void result(AsyncRequest request, Object result);

	/**
	 * Notifies that a background request failed.
	 *
	 * @param request
	 *            the request
	 * @param exception
	 *            the occurred exception
	 */
	public void exceptionOccurred(AsyncRequest request, HomeDeviceException exception);

	/**
	 * Notifies that a background request was dropped without running.
	 *
	 * @param request
	 *            the request
	 * @param removeCode
	 *            why it was dropped
	 */
	public void removed(AsyncRequest request, int removeCode);
}
