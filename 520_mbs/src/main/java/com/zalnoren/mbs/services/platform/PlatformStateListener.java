package com.zalnoren.mbs.services.platform;

/**
 * Told of the changes of the platform state (e.g. Integer.MAX_VALUE when the platform stops).
 * Registered as a service.
 */
public interface PlatformStateListener {

	/**
	 * @param state the state the platform entered
	 */
	void stateChanged(int state);

	/**
	 * @param state a platform state
	 * @return the milliseconds the listener may take to handle the change to that state
	 */
	long getTimeout(int state);
}
