package com.hg.osgi.fwk.cloud.messaging;

import com.hg.osgi.fwk.cloud.messaging.constants.HeaderKeys;

import java.util.Collections;
import java.util.Map;

/**
 * A message that can be sent to the cloud: it gives its JSON content, and its id, taken from the
 * id header of the message (null when the message has no such header, e.g. a list of messages).
 */
public abstract class AbstractMessage {

	/**
	 * @return the headers of the message; none here
	 */
	public Map<String, String> getHeaders() {
		// Subclasses with headers override this; this empty default makes getId return null.
		return Collections.emptyMap();
	}

	/**
	 * @return the id of the message, or null when it has none
	 */
	public String getId() {
		// A map lookup, so a message without the id header gives null and does not fail.
		return getHeaders().get(HeaderKeys.MESSAGE_ID);
	}

	/**
	 * @return the content sent to the cloud (json)
	 */
	public abstract String getContent();
}
