/*
 * Root REST service at m2m/re that hands out the events and subscriptions sub-services and the
 * base and version resources. The constructor builds both sub-services once, around the same
 * LongPollingSubscriptionsManager, so a subscription created through one can be polled through the
 * other. The manager creates this object in its own activate method and registers it as the
 * EventsManagementService.
 */
package com.zalnoren.mbs.impl.services.rest.re.pull;

import com.zalnoren.mbs.impl.services.rest.re.pull.events.EventsRemoteService;
import com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions.EventSubscriptionsRemoteService;
import com.zalnoren.mbs.impl.services.rest.re.pull.subscriptions.LongPollingSubscriptionsManager;
import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.re.EventsManagementResource;
import com.zalnoren.mbs.services.rest.re.EventsManagementResourceFactory;
import com.zalnoren.mbs.services.rest.re.EventsManagementService;
import com.zalnoren.mbs.services.rest.re.events.EventsService;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionsService;

import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

@Path("m2m/re")
public class EventManagementRemoteService implements EventsManagementService {
	
	private final EventsRemoteService eventRemoteService;
	private final EventSubscriptionsRemoteService eventRemoteSubService;
	
	/**
	 * The sub-services only store the manager here and first use it when a request arrives, so the
	 * order of these two lines does not matter.
	 */
	public EventManagementRemoteService(LongPollingSubscriptionsManager manager) {
		eventRemoteSubService = new EventSubscriptionsRemoteService(manager);
		eventRemoteService = new EventsRemoteService(manager);
	}
	
	@Override
	public EventsManagementResource getEventsManagementBase() throws WebApplicationException {
		return EventsManagementResourceFactory.getEventsManagementResource();
	}
	
	@Override
	public VersionResource getEventsManagementVersion()
			throws WebApplicationException {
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
