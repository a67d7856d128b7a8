package com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions;

import com.zalnoren.mbs.impl.services.rest.events.pull.Activator;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionException;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.rest.error.ErrorDescriptionUtils;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionCriterionDescription;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionResource;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionsService;
import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Implementation of the service for remote event subscriptions using long-polling.
 */
public class EventSubscriptionsRemoteService
		implements EventSubscriptionsService {

	private final LongPollingSubscriptionsManager manager;

	/**
	 * Creates a new instance of this service.
	 * 
	 * @param manager
	 *            manager for the subscriptions
	 */
	public EventSubscriptionsRemoteService(LongPollingSubscriptionsManager manager) {
		this.manager = manager;
	}

	@Override
	public Response addSubscription(EventSubscriptionResource subscription) throws WebApplicationException {
		// Check subscription correctness
		validateSubscription(subscription);

		// Create subscription
		try {
			// Validation has already run, so the criteria are non-null and non-empty when
			// parameters are extracted.
			LongPollingSubscriptionHandler longPollingHandler = manager
					.createSubscription(extractSubscriptionParameters(subscription), null);
			String subscriptionID = longPollingHandler.getId();
			// With compatibility encoding the identifier is UTF-8 encoded before being added as a
			// path segment; otherwise the builder encodes it itself.
			URI href = Activator.URI_COMPATIBILITY_ENCODING ?
            UriBuilder.fromPath("/m2m/re/subscriptions").segment(new String[]{
                BasicUtils.encode(subscriptionID, Charset.forName("UTF-8"))}).build(new Object[0])
            : UriBuilder.fromPath("/m2m/re/subscriptions").segment(new String[]{subscriptionID}).build(new Object[0]);
			
			subscription.setHref(href);
			subscription.setId(subscriptionID);

			// The Location header and the entity carry the same href and identifier just assigned.
			return Response.created(subscription.getHref()).entity(subscription).build();
		} catch (SubscriptionException e) {
			// Any subscription failure is reported as the max-count error; the helper throws, so
			// the return below is reached only if it does not.
			ErrorDescriptionUtils.throwWebApplicationException(400, 50403,
					"The maximum number of subscriptions has been reached",
					"SubscriptionMaxCount property can be increased in order to create more subsriptions", null, 0, e);
		}
		return null;
	}

	@Override
	public Response getSubscription(String subscriptionID) throws WebApplicationException {
		// Validate the subscription identifier
		LongPollingSubscriptionHandler subscriptionHandler = validateSubscriptionIdentifier(subscriptionID);
		if (subscriptionHandler == null) {
			// Not reached in practice, because the validation helper throws rather than returning
			// null.
			return Response.status(400).build();
		}

		// Create response
		return Response.ok(subscriptionHandler.getSubscriptionResource()).build();
	}

	/**
	 * Validation throws 404 for an unknown identifier before destruction is attempted.
	 */
	@Override
	public Response deleteSubscription(String subscriptionID) throws WebApplicationException {
		// Validate the subscription identifier
		validateSubscriptionIdentifier(subscriptionID);

		// Destroy subscription
		manager.destroySubscription(subscriptionID);

		return Response.noContent().build();
	}

	/**
	 * Validates a subscription and its identifier.
	 * 
	 * @param subscriptionID
	 *            the identifier that will be validated
	 * @throws WebApplicationException
	 *             if the subscription identifier is not valid
	 * @return the subscription handler
	 */
	private LongPollingSubscriptionHandler validateSubscriptionIdentifier(String subscriptionID) {
		// Check subscription ID correctness 
		if (subscriptionID == null || subscriptionID.trim().length() == 0) {
			// Blank identifiers, including whitespace only, yield 400 with code 50402 before any
			// lookup.
			ErrorDescriptionUtils.throwWebApplicationException(400, 50402,
					"Subscription identifier is missing!", null, null);
		}

		LongPollingSubscriptionHandler subscriptionHandler = manager.getSubscriptionHandler(subscriptionID);
		if (subscriptionHandler == null) {
			ErrorDescriptionUtils.throwWebApplicationException(404, 50401,
					"No subscription found with ID : " + subscriptionID, null, null);
		}
		return subscriptionHandler;
	}

	/**
	 * Validates the subscription resource representation that represents the client's request.
	 * 
	 * @param subscription
	 *            the subscription resource
	 */
	private void validateSubscription(EventSubscriptionResource subscription) {
		// All failures here use status 400 with code 50103 and differ only in message.
		if (subscription == null) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50103,
					"Subscription information not found", null, null);
		}
		Collection<EventSubscriptionCriterionDescription> eventSubscriptionCriteria = subscription.getCriteria();
		if (eventSubscriptionCriteria == null || eventSubscriptionCriteria.isEmpty()) {
			ErrorDescriptionUtils.throwWebApplicationException(400, 50103,
					"Subscription criteria not found", null, null);
		}

		for (EventSubscriptionCriterionDescription eventSubscriptionCriterion : eventSubscriptionCriteria) {
			// Get the filter and topics
			String filter = eventSubscriptionCriterion.getFilter();
			Collection<String> topics = eventSubscriptionCriterion.getTopics();

			// Check that either filter or topics is specified
			if ((filter == null || filter.length() == 0) && (topics == null || topics.isEmpty())) {
				ErrorDescriptionUtils.throwWebApplicationException(400, 50103, 
						"Subscription criteria contains neither filter nor topics", null, null);
			}

			if (topics != null) {
				for (String topic : topics) {
					// Each listed topic must be non-null and non-empty, even when a filter is also
					// given.
					if (topic == null || topic.length() == 0) {
						ErrorDescriptionUtils.throwWebApplicationException(400, 50103, 
								"Subscription criteria contains invalid topics", null, null);
					}
				}
			}
		}
	}

	/**
	 * Extracts the parameters from the subscription resource.
	 * 
	 * @param subscription
	 *            the subscription resource
	 * @return the filter and topics for creating a subscription
	 */
	private Collection<SubscriptionParameters> extractSubscriptionParameters(EventSubscriptionResource subscription) {
		Collection<EventSubscriptionCriterionDescription> criterias = subscription.getCriteria();
		// One parameter entry per criterion, in the criteria's iteration order.
		ArrayList<SubscriptionParameters> parameters = new ArrayList<SubscriptionParameters>(criterias.size());
		for (EventSubscriptionCriterionDescription criteria : criterias) {
			parameters.add(new SubscriptionParameters(criteria.getTopics(), criteria.getFilter()));				
		}
		return parameters;
	}
}
