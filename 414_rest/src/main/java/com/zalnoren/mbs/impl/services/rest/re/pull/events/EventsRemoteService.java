/*
 * Serves an event poll for one subscription. It checks the ID, looks up the handler in the shared
 * manager, and wraps whatever the handler returns for the given timeout into an
 * EventCollectionResource. Bad requests are raised through ErrorDescriptionUtils rather than
 * returned as responses.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull.events;

import com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions.LongPollingSubscriptionHandler;
import com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions.LongPollingSubscriptionsManager;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.re.events.EventCollectionResource;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.re.events.EventsService;

import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public class EventsRemoteService implements EventsService {

	private final LongPollingSubscriptionsManager manager;
	
	public EventsRemoteService(LongPollingSubscriptionsManager manager) {
		this.manager = manager;
	}
	
	@Override
	public Response getEvents(String subscriptionID, long timeout)
			throws WebApplicationException {
		
		// A null, empty or whitespace-only ID such as "  " is rejected with 400 and code 50402
		// before any lookup is made.
		if (subscriptionID == null || subscriptionID.trim().length() == 0) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50402, "Subscription identifier is missing!", null, null);
		}
		
		LongPollingSubscriptionHandler subscribtionHandler = manager.getSubscriptionHandler(subscriptionID);
		// An ID the manager does not know gives 404 with code 50401.
		if (subscribtionHandler== null) {
			ErrorDescriptionUtils.throwWebApplicationException(404, 50401, "No subscription found with ID : "+subscriptionID, null, null);
		}
		
		EventCollectionResource eventCollectionResource = new EventCollectionResource();
		// The href names the subscription the events came from and is built from the raw ID.
		eventCollectionResource.setHref(UriBuilder.fromPath("/m2m/re/subscriptions").segment(subscriptionID).build());
		Collection<EventResource> events = subscribtionHandler.getEvents(timeout);
		// Entries stay unset when nothing arrived, so an empty poll still answers 200 with only
		// the href.
		if (!events.isEmpty()) {
			eventCollectionResource.setEntries(events);
		}
		return Response.ok(eventCollectionResource).build();
	}

}
