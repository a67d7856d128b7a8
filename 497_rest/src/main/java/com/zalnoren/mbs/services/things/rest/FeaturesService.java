package com.zalnoren.mbs.services.things.rest;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This API allows the client to access the Features of a Thing.
 * </p>
 */
@ProviderType
@Produces(MediaType.APPLICATION_JSON)
@Path("/things/{thingId}/features")
public interface FeaturesService {

	/**
	 * Retrieves all <code>Feature</code>s (with their attributes) which are
	 * associated to the <code>Thing</code> with the matching <code>thingId</code>.
	 * 
	 * @param thingId ID of the <code>Thing</code> for which the
	 *                <code>Feature</code> should be retrieved
	 * @param fields  (Optional) Specifies which <code>Feature</code> fields are to
	 *                be returned
	 * @return Collection of Features which are associated with a Thing.
	 */
	@GET
	public Response getFeatures(@PathParam("thingId") String thingId, @QueryParam("fields") String fields);

	/**
	 * Retrieves the Feature with the matching <code>featureId</code> that belongs to
	 * the <code>Thing</code> with the matching <code>thingId</code>.
	 * 
	 * @param thingId   ID of the <code>Thing</code> which contains the Feature to
	 *                  be retrieved
	 * @param featureId ID of the <code>Feature</code> to be retrieved
	 * @param fields    (Optional) Specifies which <code>Feature</code> fields are
	 *                  to be returned
	 * @return representation of a <code>Feature</code> which belongs to the
	 *         <code>Thing</code>.
	 */
	@GET
	@Path("/{featureId}")
	public Response getFeature(@PathParam("thingId") String thingId, @PathParam("featureId") String featureId,
			@QueryParam("fields") String fields);

	/**
	 * Retrieves the Feature Definition describing the Feature with the matching
	 * <code>featureId</code> that belongs to the <code>Thing</code> with the
	 * matching <code>thingId</code>.
	 * 
	 * @param thingId   ID of the <code>Thing</code> which contains the
	 *                  <code>Feature</code> whose Definition is to be
	 *                  retrieved
	 * @param featureId ID of the <code>Feature</code> whose Definition is to be
	 *                  retrieved
	 * @return representation of the <code>Feature</code> Definition URL.
	 */
	@GET
	@Path("/{featureId}/definition")
	public Response getFeatureDefinition(@PathParam("thingId") String thingId,
			@PathParam("featureId") String featureId);

	/**
	 * Retrieves all Properties of the Feature with the matching
	 * <code>featureId</code> that belongs to the <code>Thing</code> with the
	 * matching <code>thingId</code>.
	 * 
	 * @param thingId   ID of the <code>Thing</code> which contains the Feature whose
	 *                  Properties to be retrieved
	 * @param featureId ID of the <code>Feature</code> which contains the Properties
	 *                  to be retrieved
	 * @param fields    (Optional) Specifies which <code>Feature</code> fields are
	 *                  to be returned
	 * @return representation of the Feature properties.
	 */
	@GET
	@Path("/{featureId}/properties")
	public Response getFeatureProperties(@PathParam("thingId") String thingId,
			@PathParam("featureId") String featureId, @QueryParam("fields") String fields);

	/**
	 * Retrieves the value of the Property with the matching
	 * <code>specifiedPropertyPath</code> of the Feature with the matching
	 * <code>featureId</code> that belongs to the <code>Thing</code> with the
	 * matching <code>thingId</code>.
	 * 
	 * @param thingId              ID of the <code>Thing</code> which contains the
	 *                             <code>Feature</code> whose Property to be
	 *                             retrieved
	 * @param featureId            ID of the <code>Feature</code> which contains the
	 *                             Property to be retrieved
	 * @param specifiedPropertyPath path within the Thing's Feature Properties from which value to
	 *                             be retrieved
	 * @return representation of the value of the requested Feature property.
	 */
	@GET
	@Path("/{featureId}/properties/{propertyPath}")
	public Response getFeatureProperty(@PathParam("thingId") String thingId, @PathParam("featureId") String featureId,
			@PathParam("propertyPath") String specifiedPropertyPath);

	/**
	 * Puts the <code>value</code> to the Property with the matching
	 * <code>propertyPath</code> of the Feature with the matching
	 * <code>featureId</code> that belongs to the <code>Thing</code> with the
	 * matching <code>thingId</code>.
	 * 
	 * @param thingId              ID of the <code>Thing</code> which contains the
	 *                             <code>Feature</code> whose Property value is to
	 *                             be set
	 * @param featureId            ID of the <code>Feature</code> whose Property is
	 *                             to be set
	 * @param propertyPath path within the Feature's Properties for which value is to be set
	 * @param value                value of the Property to be set.
	 * @return confirmation whether the value was set successfully.
	 */
	@PUT
	@Path("/{featureId}/properties/{propertyPath}")
	public Response putFeatureProperty(@PathParam("thingId") String thingId, @PathParam("featureId") String featureId,
			@PathParam("propertyPath") String propertyPath, String value);

	/**
	 * Sends Message value to the <code>Thing</code> feature with the matching
	 * <code>featureId</code> that belongs to the <code>Thing</code> with the
	 * matching <code>thingId</code>.
	 *
	 * @param thingId   id of the <code>Thing</code> which contains the feature to which
	 *                  the message is to be sent
	 * @param featureId id of the <code>Feature</code> to which the message is to be sent
	 * @param subject   subject of the message to be sent
	 * @param timeout   optional timeout for waiting for a response to the message,
	 *                  defaults to 10
	 * @param message   is to be sent
	 * @return the response to the message.
	 */
	@POST
	@Path("{featureId}/inbox/messages/{messageSubject}")
	Response postMessageToFeature(@PathParam("thingId") String thingId, @PathParam("featureId") String featureId,
			@PathParam("messageSubject") String subject, @DefaultValue("10") @QueryParam("timeout") int timeout,
			String message);
}
