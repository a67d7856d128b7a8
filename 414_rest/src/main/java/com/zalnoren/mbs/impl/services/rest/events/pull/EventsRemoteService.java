/*
 * Answers a poll for the events of one subscription. The identifier is checked, its handler is
 * fetched from the shared manager, and a collection resource pointing back at the subscription is
 * filled with whatever the handler returns for the requested timeout. Errors are reported through
 * ErrorDescriptionUtils with an HTTP status and an application error code.
 */
package com.zalnoren.mbs.impl.services.rest.events.pull;

import com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions.LongPollingSubscriptionHandler;
import com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions.LongPollingSubscriptionsManager;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.re.events.EventCollectionResource;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.re.events.EventsService;

import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Implementation of the service for polling remote events.
 */
public class EventsRemoteService
		implements EventsService {

	private final LongPollingSubscriptionsManager manager;

	/**
	 * Creates a new instance of this service.
	 * 
	 * @param manager
	 *            manager for the subscriptions
	 */
	public EventsRemoteService(LongPollingSubscriptionsManager manager) {
		this.manager = manager;
	}

	@Override
	public Response getEvents(String subscriptionID, long timeout) throws WebApplicationException {
		// Check subscription ID correctness 
		if (subscriptionID == null || subscriptionID.trim().length() == 0) {
			// An identifier made only of spaces, such as "  ", also reaches this branch because
			// the check trims before measuring the length.
			ErrorDescriptionUtils.throwWebApplicationException(400, 50402,
					"Subscription identifier is missing!", null, null);
		}

		// The lookup uses the identifier exactly as received, without trimming.
		LongPollingSubscriptionHandler subscribtionHandler = manager.getSubscriptionHandler(subscriptionID);
		if (subscribtionHandler == null) {
			ErrorDescriptionUtils.throwWebApplicationException(404, 50401,
					"No subscription found with ID : " + subscriptionID, null, null);
		}

		// Create response
		EventCollectionResource eventCollectionResource = new EventCollectionResource();
		// For identifier "abc" the href becomes /m2m/re/subscriptions/abc, the URI of the
		// subscription itself.
		eventCollectionResource.setHref(UriBuilder.fromPath("/m2m/re/subscriptions").segment(new String[]{subscriptionID})
				.build(new Object[0]));

		Collection<EventResource> events = subscribtionHandler.getEvents(timeout);
		// The entries are only set when there are events to return
		if (!events.isEmpty()) {
			eventCollectionResource.setEntries(events);
		}
		// A poll that yields no events still answers 200, with a resource that has an href but no
		// entries.
		return Response.ok(eventCollectionResource).build();
	}
}
