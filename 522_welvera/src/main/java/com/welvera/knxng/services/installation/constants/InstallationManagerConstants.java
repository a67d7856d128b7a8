package com.welvera.knxng.services.installation.constants;

/**
 * Event topics of the installation manager.
 */
public final class InstallationManagerConstants {

	private InstallationManagerConstants() {
	}

	/**
	 * Topic of the event the installation manager posts when an installation is deleted.
	 */
	public static final String TOPIC_DELETED = "com/welvera/knxng/services/installation/InstallationEvent/"
			+ InstallationManagerEvent.DELETED;
}
