package com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions;

import com.zalnoren.mbs.impl.services.rest.events.pull.Activator;
import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionCriterionDescription;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionResource;
import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

/**
 * Implementation of an event subscription that is intended for distribution of locally delivered events using 
 * a polling-type transfer.
 */
public class LongPollingSubscriptionHandler
		extends AbstractSubscriptionHandler<EventResource> {

	/** Subscription resource */
	private EventSubscriptionResource subscriptionResource;

	/**
	 * Creates a new instance of this subscription that caches received events
	 * 
	 * @param context
	 *            BundleContext for getting valid services
	 * @param id
	 *            unique identifier that will be used for the new subscription
	 * @param parameters
	 *            set of filters and channels that will be used for registration of local specific event handlers
	 * @param reConfiguration
	 *            configuration of the remote events
	 * @param securityID
	 *            security identifier that the subscription is associated to 
	 */
	protected LongPollingSubscriptionHandler(BundleContext context, String id,
			Collection<SubscriptionParameters> parameters, RemoteEventsConfiguration reConfiguration, String securityID) {

		// The identifier, parameters, configuration and security id are kept by the superclass;
		// this class only adds resource conversion.
		super(context, id, parameters, reConfiguration, securityID);
	}

	@Override
	protected EventResource createSerializableEvent(Event event, int sequenceNumber) {
		// The sequence number supplied by the superclass is carried into each serialized event.
		return EventsManagementResourceFactory.getEventResource(event, sequenceNumber);
	}

	/**
	 * @return the subscriptionResource
	 */
	public EventSubscriptionResource getSubscriptionResource() {
		// Create criteria
		ArrayList<EventSubscriptionCriterionDescription> criterias = new ArrayList<EventSubscriptionCriterionDescription>(
				parameters.size());
		for (SubscriptionParameters parameter : parameters) {
			EventSubscriptionCriterionDescription criteria = new EventSubscriptionCriterionDescription();
			criteria.setFilter(parameter.getFilter());
			criteria.setTopics(parameter.getTopics());
			criterias.add(criteria);
		}

		// Create resource
		subscriptionResource = new EventSubscriptionResource();
		// Must use the same encoding choice as subscription creation so the href a client received
		// stays consistent with this one.
		URI href = Activator.URI_COMPATIBILITY_ENCODING ?
               UriBuilder.fromPath("/m2m/re/subscriptions").segment(
                  new String[] {BasicUtils.encode(id, Charset.forName("UTF-8"))}).build(new Object[0]) :
                  UriBuilder.fromPath("/m2m/re/subscriptions").segment(new String[] {id}).build(new Object[0]);
		subscriptionResource.setHref(href);
		subscriptionResource.setId(id);
		subscriptionResource.setCriteria(criterias);
		return subscriptionResource;
	}
}
