package com.zalnoren.mbs.services.onvif;

import com.zalnoren.mbs.services.onvif.data.EventProperties;

/**
 * The ONVIF Pull-Point Subscription API.
 */
public interface PullPointSubscriptionService extends OnvifService {

	/**
	 * Returns a list of supported event properties by a Event Service.
	 *
	 * @return the event properties
	 * @throws OnvifException in case of fault or error.
	 */
	EventProperties getEventProperties() throws OnvifException;

	/**
	 * Sets the synchronization point for the topics given in the identifiers parameter.
	 *
	 * @param identifiers The synchronization point identifiers
	 * @throws OnvifException in case of fault or error.
	 */
	void setSynchronizationPoint(String... identifiers) throws OnvifException;
}
