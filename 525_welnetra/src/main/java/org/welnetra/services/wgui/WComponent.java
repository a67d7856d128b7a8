package org.welnetra.services.wgui;

/**
 * A component of the web GUI: it has a numeric id, may belong to one instance of a page, and
 * keeps a bit mask of the properties changed since the page last showed it (one mask for all
 * and one per session).
 */
public interface WComponent {

	/**
	 * @return the component's id
	 */
	int getComponentId();

	/**
	 * @return the id of the page instance the component belongs to, or null for a shared one
	 */
	String getInstanceId();

	/**
	 * @return the bits of the properties changed, for all sessions
	 */
	long getChangeMask();

	/**
	 * @param sessionId the session
	 * @return the bits of the properties changed, for that session
	 */
	long getChangeMask(String sessionId);
}
