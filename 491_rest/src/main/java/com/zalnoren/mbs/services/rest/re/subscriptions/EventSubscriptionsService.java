package com.zalnoren.mbs.services.rest.re.subscriptions;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This service enables management of event subscriptions.
 *
 * @see com.zalnoren.mbs.services.rest.re.subscriptions.EventSubscriptionResource
 */
@ProviderType
public interface EventSubscriptionsService {

	/**
	 * Creates a new subscription.
	 * <ul>
	 *  	<li>Used as: <strong>POST</strong>
	 * </ul>
	 * 
	 * @param subscription 
	 *        A JSON or XML representation of the {@link EventSubscriptionResource} object
	 * 		  specified by a request body as part of a POST operation.	                                        
	 * @return Response object that comply with the defined HTTP response code. 
     * @throws WebApplicationException When a web application exception is intercepted in the service operation.
	 */
	@POST
    Response addSubscription(EventSubscriptionResource subscription) throws WebApplicationException;
	
	/**
	 * Returns the subscription for the specified subscriptionID.
	 * <ul>
	 *  	<li>Used as: <strong>GET</strong>
	 *  	<li>Path: <code>{subscriptionID}</code>
	 * </ul>
	 * 
	 * @param subscriptionID The ID of the subscription provided by the client to get its subscription. 
	 * @return Response object that comply with the defined HTTP response code. 
     * @throws WebApplicationException When a web application exception is intercepted in the service operation.
	 */
	@GET
    @Path("{subscriptionID}")
    Response getSubscription(@PathParam(value = "subscriptionID") String subscriptionID) throws WebApplicationException;
	
	/**
	 * Deletes the resource event subscription specified by the subscriptionID given by the client. 
	 * <ul>
	 *  	<li>Used as: <strong>DELETE</strong>
	 *  	<li>Path: <code>{subscriptionID}</code>
	 * </ul>
	 * 
	 * @param subscriptionID The ID of the subscription provided by the client to delete his subscription.
	 * @return Response object that comply with the defined HTTP response code. 
     * @throws WebApplicationException When a web application exception is intercepted in the service operation.
	 */
	@DELETE
    @Path("{subscriptionID}")
    Response deleteSubscription(@PathParam(value = "subscriptionID") String subscriptionID) throws WebApplicationException;
	
}
