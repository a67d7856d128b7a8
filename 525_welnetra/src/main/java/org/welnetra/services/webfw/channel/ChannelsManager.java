package org.welnetra.services.webfw.channel;

import java.util.Enumeration;

/**
 * Service that keeps the channels to the browser sessions.
 */
public interface ChannelsManager {

	/**
	 * @param criticalId the id that guards the call
	 * @return the subscribed channels (Channel elements)
	 */
	Enumeration getSubscribedChannels(String criticalId);
}
