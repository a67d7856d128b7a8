/*
 * Exposes the long-polling remote events API under the JAX-RS path "m2m/re" by handing each
 * request to fixed collaborators. The constructor wires an events service and a subscriptions
 * service to the same subscription manager, so a subscription created through one is found by the
 * other when events are polled. Base and version resources come straight from
 * EventsManagementResourceFactory, and the two sub-services are returned as sub-resources that
 * keep no per-request state.
 */
package com.zalnoren.mbs.impl.services.rest.events.pull;

import com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions.EventSubscriptionsRemoteService;
import com.zalnoren.mbs.impl.services.rest.events.pull.subscriptions.LongPollingSubscriptionsManager;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.re.EventsManagementResource;
import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.EventsManagementService;
import com.zalnoren.mbs.services.rest.re.events.EventsService;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionsService;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

/**
 * Implementation of the service for remote events management using long-polling.
 */
@Path("m2m/re")
public class EventManagementRemoteService
		implements EventsManagementService {

	/**
	 * Created once in the constructor and handed out unchanged on every call to getEventsService.
	 */
	private final EventsRemoteService eventRemoteService;
	private final EventSubscriptionsRemoteService eventRemoteSubService; 

	/**
	 * Creates a new instance of this service.
	 */
	public EventManagementRemoteService(LongPollingSubscriptionsManager manager) {
		// Both services receive the same manager; that shared manager is the only link between
		// creating a subscription and reading its events.
		eventRemoteSubService = new EventSubscriptionsRemoteService(manager);
		eventRemoteService = new EventsRemoteService(manager);
	}

	@Override
	public EventsManagementResource getEventsManagementBase() throws WebApplicationException {
		return EventsManagementResourceFactory.getEventsManagementResource();
	}

	@Override
	public VersionResource getEventsManagementVersion() throws WebApplicationException {
		return EventsManagementResourceFactory.getVersionResource();
	}

	@Override
	public EventsService getEventsService() {
		return eventRemoteService;
	}

	@Override
	public EventSubscriptionsService getSubscriptionsService() {
		return eventRemoteSubService;
	}
}
