package com.welvera.knxng.services.installation;

/**
 * Service that runs the installation switcher listeners for an installation event.
 */
public interface InstallationSwitcher {

	/**
	 * Runs, each in its own thread, the listeners of the given installation event topic.
	 *
	 * @param topic the installation event topic, such as ".../InstallationEvent/AFTER_OPENING"
	 * @param installationId the installation concerned
	 */
	void launchSwitchersInThreads(String topic, Long installationId);
}
