package org.welnetra.services.wgui.channel;

/**
 * Service that sends the changes of the web GUI components to the browsers' channels.
 */
public interface ChannelDispatcher {

	/**
	 * Sends the pending changes to the channels now.
	 */
	void toChannel();
}
