package com.zalnoren.mbs.services.rest.re;

import com.zalnoren.mbs.services.rest.VersionResource;
import com.zalnoren.mbs.services.rest.re.events.EventsService;
import com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionsService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * REST service that represents the "Events Management Service" REST interface.
 * Implementation must be thread safe.
 *
 */
@Path(EventsManagementConstants.BASE_RESOURCE_PATH)
@ProviderType
public interface EventsManagementService
{

    /**
     * Retrieves information about the top level events management resources.
     *
     * @return the resource representing the base resource for the events management resources.
     */
    @GET
    public EventsManagementResource getEventsManagementBase()
            throws WebApplicationException;

    /**
     * Retrieves versioning information for this implementation of the underlying specification
     *
     * @return the resource representing the version information
     */
    @GET
    @Path("version")
    public VersionResource getEventsManagementVersion()
            throws WebApplicationException;

    /**
     * Gets the Events Service that is located to subresources
     *
     * @return the resource representing the events service class
     */
    @Path("events")
    public EventsService getEventsService();

    /**
     * Gets the Subscriptions Service that is located to subresources
     *
     * @return the resource representing the subscriptions service class
     */
    @Path("subscriptions")
    public EventSubscriptionsService getSubscriptionsService();
}
