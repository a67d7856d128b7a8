package com.zalnoren.mbs.services.things.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.osgi.annotation.versioning.ProviderType;

/**
 * <p>
 * This API allows the client to search for Things (based on predicates).
 * </p>
 */
@ProviderType
@Produces(MediaType.APPLICATION_JSON)
@Path("/search/things")
public interface SearchThingsService {

	/**
	 * Retrieves a collection of Things (with their attributes, features) which
	 * adhere to the specified predicate(s).
	 * 
	 * @param filter     optional filter predicate
	 * @param namespace  (optional) limits the search results to the specified
	 *                   comma separated list of namespaces
	 * @param fields     optional selections of fields to be retrieved from a Thing.
	 * @param jsonSchema optional search options, passed as the "option" query
	 *                   parameter
	 * @return collection of Things satisfying the given 'filter' predicate.
	 */
	@GET
	public Response search(@QueryParam("filter") String filter,
	        @QueryParam("namespaces") String namespace, @QueryParam("fields") String fields,
			@QueryParam("option") String jsonSchema);

	/**
	 * Retrieves a count of Things which adhere to the specified predicate(s).
	 * 
	 * @param filter    optional filter predicate
	 * @param namespace (optional) limits the search results to the specified comma
	 *                  separated list of namespaces
	 * @return count of Things satisfying the given 'filter' predicate.
	 */
	@GET
	@Path("count")
	public Response count(@QueryParam("filter") String filter, @QueryParam("namespaces") String namespace);
}
