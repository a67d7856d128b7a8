/*
 * Creates, reads and deletes event subscriptions over REST on top of the shared
 * LongPollingSubscriptionsManager. Creation validates the posted resource, turns each criterion
 * into SubscriptionParameters, asks the manager for a new handler, and echoes the posted resource
 * back with the assigned ID and href. Reads and deletes share one identifier check that rejects
 * blank or unknown IDs. Each rejection is raised via ErrorDescriptionUtils with an HTTP status and
 * a numeric error code.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions;

import com.zalnoren.mbs.impl.services.rest.re.pull.Activator;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionException;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionCriterionDescription;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionResource;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionsService;
import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

public class EventSubscriptionsRemoteService implements EventSubscriptionsService {
	
	private final LongPollingSubscriptionsManager manager;
	
	public EventSubscriptionsRemoteService(LongPollingSubscriptionsManager manager) {
		this.manager = manager;
	}
	
	@Override
	public Response addSubscription(EventSubscriptionResource subscription)
			throws WebApplicationException {
		
		// Validation runs first, so malformed input never reaches the manager.
		validateSubscription(subscription);
		
		try {
			LongPollingSubscriptionHandler subscribtionHandler = manager.createSubscription(extractSubscriptionParameters(subscription), null);
			
			String subscriptionID = subscribtionHandler.getId();
			
			URI href;
			// When the Activator switch is on, BasicUtils encodes the ID as UTF-8 before it
			// becomes a path segment. LongPollingSubscriptionHandler builds its href the same way,
			// so a later GET reports the same URI.
			if (Activator.URI_COMPATIBILITY_ENCODING) {
				href = UriBuilder.fromPath("/m2m/re/subscriptions").segment(BasicUtils.encode(subscriptionID, java.nio.charset.Charset.forName("UTF-8"))).build();
			} else {
			    href = UriBuilder.fromPath("/m2m/re/subscriptions").segment(subscriptionID).build();	
			}
		    subscription.setHref(href);
		    // The caller's own resource object is filled in and returned as the entity, and its
		    // href is also sent as the Location of the 201 response.
		    subscription.setId(subscriptionID);
		    
		    return Response.created(subscription.getHref()).entity(subscription).build();
		} catch (SubscriptionException e) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50403, "The maximum number of subscriptions has been reached", "SubscriptionMaxCount property can be increased in order to create more subsriptions", null, 0, e);
			return null;
		}
	}
	
	@Override
	public Response getSubscription(String subscriptionID)
			throws WebApplicationException {
		
		LongPollingSubscriptionHandler subscriptionHandler = validateSubscriptionIdentifier(subscriptionID);
		if (subscriptionHandler == null) {
			return Response.status(400).build();
		}
		
		return Response.ok(subscriptionHandler.getSubscriptionResource()).build();
	}
	
	
	@Override
	public Response deleteSubscription(String subscriptionID)
			throws WebApplicationException {
		// The returned handler is not needed here. The call only rejects a blank or unknown ID
		// with 400 or 404 before destroySubscription runs.
		validateSubscriptionIdentifier(subscriptionID);
		manager.destroySubscription(subscriptionID);
		
		return Response.noContent().build();
	}
	
	private LongPollingSubscriptionHandler validateSubscriptionIdentifier(String subscriptionID) {
		if (subscriptionID == null || subscriptionID.trim().length() == 0) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50402, "Subscription identifier is missing!", null, null);
		}
		
		LongPollingSubscriptionHandler subscriptionHandler = manager.getSubscriptionHandler(subscriptionID);
		if (subscriptionHandler== null) {
			ErrorDescriptionUtils.throwWebApplicationException(404, 50401, "No subscription found with ID : "+subscriptionID, null, null);
		}
		return subscriptionHandler;
	}
	
	/**
	 * Every rejection here uses 400 and code 50103. A criterion passes if it has a non-empty
	 * filter or a non-empty topic list, and each listed topic must be non-empty. So {filter: null,
	 * topics: ["a"]} passes, {filter: "", topics: []} fails, and topics ["a", ""] fail. Filters
	 * are not trimmed, so a single-space filter counts as present.
	 */
	private void validateSubscription(EventSubscriptionResource subscription) {
		if (subscription == null) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50103, "Subscription information not found", null, null);
		}
		Collection<EventSubscriptionCriterionDescription> eventSubscriptionCriteria = subscription.getCriteria();
		if (eventSubscriptionCriteria== null || eventSubscriptionCriteria.isEmpty()) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50103, "Subscription criteria not found", null, null);
		}
		
		for (EventSubscriptionCriterionDescription eventSubscriptionCriterion : eventSubscriptionCriteria) {
			String filter = eventSubscriptionCriterion.getFilter();
			Collection<String> topics = eventSubscriptionCriterion.getTopics();
			
			if ((filter== null || filter.length() == 0) && (topics== null || topics.isEmpty())) {
				ErrorDescriptionUtils.throwWebApplicationException(400, 50103, "Subscription criteria contains neither filter nor topics", null, null);
			}
			
			if (topics != null) {
				for (String topic : topics) {
					if (topic== null || topic.length() == 0) {
						ErrorDescriptionUtils.throwWebApplicationException(400, 50103, "Subscription criteria contains invalid topics", null, null);
					}
				}
			}
		}
	}
	
	/**
	 * Called only after validateSubscription, so the criteria are non-null and non-empty. It makes
	 * one SubscriptionParameters per criterion in iteration order and copies topics and filter as
	 * given, nulls included.
	 */
	private Collection<SubscriptionParameters> extractSubscriptionParameters(EventSubscriptionResource subscription) {
		Collection<EventSubscriptionCriterionDescription> criterias = subscription.getCriteria();
		ArrayList<SubscriptionParameters> parameters = new ArrayList<SubscriptionParameters>(criterias.size());
		for (EventSubscriptionCriterionDescription criteria : criterias) {
			parameters.add(new SubscriptionParameters(criteria.getTopics(), criteria.getFilter()));
		}
		return parameters;
	}
}
