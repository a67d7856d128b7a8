package org.welnetra.services.webfw.channel;

/**
 * A channel from the server to one browser session, subscribed to some pages.
 */
public interface Channel {

	/**
	 * @return the channel's id (the session's id)
	 */
	String getChannelID();

	/**
	 * @return the pages the channel is subscribed to
	 */
	String[] getSubscribedPages();

	/**
	 * Sends an HTML event to the browser.
	 *
	 * @param event the event's text
	 * @throws Exception if it cannot be sent
	 */
	void sendHTMLEvent(String event) throws Exception;
}
