/*
 * Per-subscription handler for long polling, built on AbstractSubscriptionHandler, which supplies
 * the id and parameters fields used here. It gives the base class the conversion from an OSGi
 * Event to the REST EventResource. When a client reads the subscription, it rebuilds the
 * subscription's REST view from its stored parameters.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions;

import com.zalnoren.mbs.impl.services.rest.re.pull.Activator;
import com.zalnoren.mbs.services.eventadmin.remote.AbstractSubscriptionHandler;
import com.zalnoren.mbs.services.eventadmin.remote.RemoteEventsConfiguration;
import com.zalnoren.mbs.services.eventadmin.remote.SubscriptionParameters;
import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.events.EventResource;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionCriterionDescription;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionResource;
import com.zalnoren.mbs.services.rest.util.BasicUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;

public class LongPollingSubscriptionHandler extends AbstractSubscriptionHandler<EventResource> {	
	/**
	 * Replaced by each getSubscriptionResource call.
	 */
	private EventSubscriptionResource subscriptionResource;
	protected LongPollingSubscriptionHandler(BundleContext context, String id, Collection<SubscriptionParameters> parameters, RemoteEventsConfiguration reConfiguration, String securityID) {
		super(context, id, parameters, reConfiguration, securityID);
	}
	
	@Override
	protected EventResource createSerializableEvent(Event event, int sequenceNumber) {
		return EventsManagementResourceFactory.getEventResource(event, sequenceNumber);
	}
	
	/**
	 * Builds a fresh resource on each call, with one criterion per stored SubscriptionParameters
	 * in order. The href is built the same way as in
	 * EventSubscriptionsRemoteService.addSubscription, so while the Activator switch is unchanged,
	 * a GET returns the URI that creation reported.
	 */
	public EventSubscriptionResource getSubscriptionResource() {
		ArrayList<EventSubscriptionCriterionDescription> criterias = new ArrayList<>(parameters.size());
		for (SubscriptionParameters parameter : this.parameters) {
			EventSubscriptionCriterionDescription criteria = new EventSubscriptionCriterionDescription();
			criteria.setFilter(parameter.getFilter());
			criteria.setTopics(parameter.getTopics());
			criterias.add(criteria);
		}
		subscriptionResource = new EventSubscriptionResource();
		URI href;
		if (Activator.URI_COMPATIBILITY_ENCODING) {
			href = UriBuilder.fromPath("/m2m/re/subscriptions").segment(BasicUtils.encode(id, java.nio.charset.Charset.forName("UTF-8"))).build();
		} else {
		    href = UriBuilder.fromPath("/m2m/re/subscriptions").segment(id).build();	
		}
		subscriptionResource.setHref(href);
		subscriptionResource.setId(this.id);
		subscriptionResource.setCriteria(criterias);
		return subscriptionResource;
	}
}
