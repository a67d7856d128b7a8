package com.welvera.knxng.services.installation.constants;

/**
 * Kinds of change the installation manager posts events for; the name ends the event topic,
 * for example "com/welvera/knxng/services/installation/InstallationEvent/ADDED".
 */
public enum InstallationManagerEvent {
	/**
	 * Renaming a constant changes the event topic that listeners subscribe to.
	 */
	ADDED, MODIFIED, DELETED
}
