package com.zalnoren.mbs.services.rest.re.events;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This service provides access to the events collected by event subscriptions.
 *
 * @see EventCollectionResource
 */
@ProviderType
public interface EventsService {

	/**
	 * Returns the collected events for a given subscription, using the specified timeout.
	 * <ul>
	 *  	<li>Used as: <strong>GET</strong>
	 *  	<li>Path: <code>{subscriptionID}</code>
	 * </ul>
	 * 
	 * @param subscriptionID - The ID of the subscription provided to select its matched events.  
	 * @param timeout - The timeout for the event lookup.
	 * @return Response object that comply with the defined HTTP response code. 
	 * @throws WebApplicationException When a web application exception is intercepted in the service operation.
	 */
	@GET
    @Path("{subscriptionID}")
    Response getEvents(@PathParam(value = "subscriptionID")String subscriptionID, @QueryParam(value="timeout")long timeout) throws WebApplicationException;
    
}
