package com.zalnoren.mbs.services.platform;

/**
 * The state the platform has reached during its start (a growing number; Integer.MAX_VALUE when
 * the platform stops), registered as a service by the framework. Listeners of the changes are
 * {@link PlatformStateListener} services.
 */
public interface PlatformState {

	/**
	 * @return the platform's current state
	 */
	int getPlatformState();

	/**
	 * Asks the platform to enter a state (e.g. 11, where drivers get installed); the platform tells
	 * its {@link PlatformStateListener}s when it enters it.
	 *
	 * @param state the state to enter
	 */
	void requestState(int state);
}
