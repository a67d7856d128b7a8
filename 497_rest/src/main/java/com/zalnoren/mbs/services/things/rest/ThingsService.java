package com.zalnoren.mbs.services.things.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.sse.SseEventSink;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This API allows the client to consume "Things" information: value, metadata.
 * </p>
 */
@ProviderType
@Produces(MediaType.APPLICATION_JSON)
@Path("/things")
public interface ThingsService {

	/**
	 * Subscribe for Server-Sent Events for one or more Things specified by ids.
	 * 
	 * @param ids        the IDs of the Things for which information is to be
	 *                   retrieved
	 * @param fields     (optional) may contain a selection of fields for the Thing
	 *                   to be retrieved
	 * @param namespaces (optional) limits the search results to the specified
	 *                   comma-separated list of namespaces
	 * @param filter     (optional) represents an RQL statement which the matching
	 *                   Thing must satisfy
	 * @param sink       SSE ({@link SseEventSink}) which will produce the events.
	 */
	@GET
	@Produces(MediaType.SERVER_SENT_EVENTS)
	public void subscribeForEvents(@QueryParam("ids") String ids, @QueryParam("fields") String fields,
			@QueryParam("namespaces") String namespaces, @QueryParam("filter") String filter, @Context SseEventSink sink);

	/**
	 * Retrieves one or more Things specified by ids.
	 * 
	 * @param ids    the IDs of the Things for which information is to be retrieved
	 * @param fields (optional) may contain a selection of fields for the Thing to
	 *               be retrieved
	 * @return representation of the one or more Things.
	 */
	@GET
	public Response getThings(@QueryParam("ids") String ids, @QueryParam("fields") String fields);

	/**
	 * Retrieves a Thing specified by id.
	 * 
	 * @param thingId the ID of the Thing for which information is to be retrieved
	 * @param fields  (optional) may contain a selection of fields for the Thing to
	 *                be retrieved
	 * @return representation of a specific Thing.
	 */
	@GET
	@Path("/{thingId}")
	public Response getThing(@PathParam("thingId") String thingId, @QueryParam("fields") String fields);

	/**
	 * Retrieves the policy id of a Thing specified by id.
	 * 
	 * @param thingId the ID of the Thing for which the policy id is to be retrieved
	 * @return representation of the policy id of a specific Thing.
	 */
	@GET
	@Path("/{thingId}/policyId")
	public Response getThingPolicyId(@PathParam("thingId") String thingId);

	/**
	 * Retrieves all Attributes of a Thing specified by id.
	 * 
	 * @param thingId the ID of the Thing for which the attributes are to be
	 *                retrieved.
	 * @param fields  (optional) may contain a selection of fields for the Thing's
	 *                attributes to be retrieved
	 * @return representation of the Attributes of an specific Thing.
	 */
	@GET
	@Path("/{thingId}/attributes")
	public Response getThingAttributes(@PathParam("thingId") String thingId, @QueryParam("fields") String fields);

	/**
	 * Retrieves an Attribute of a Thing specified by id.
	 * 
	 * @param thingId the ID of the Thing for which the attribute is to be retrieved
	 * @param attributePath the path within the thing's attributes from where data is to be retrieved.
	 * @return representation of a specific Attribute of an specific Thing.
	 */
	@GET
	@Path("/{thingId}/attributes/{attributePath}")
	public Response getThingAttribute(@PathParam("thingId") String thingId,
			@PathParam("attributePath") String attributePath);

	/**
	 * Retrieves the definition of a Thing specified by id. The definition is
	 * something very similar to an interface or a class in an object oriented
	 * programming language.
	 * 
	 * @param thingId the ID of the Thing for which the definition is to be retrieved
	 * @return representation of a specific definition URL of an specific Thing.
	 */
	@GET
	@Path("/{thingId}/definition")
	public Response getThingDefinition(@PathParam("thingId") String thingId);
}
