/*
 * Declares the JAX-RS contract for reading module types under rest/module-types, passing the
 * client's Accept-Language header to each method as language.
 */
package com.zalnoren.mbs.services.automation.rest;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("rest/module-types")
public interface ModuleTypeRestResource {

    /**
     * With no method path, this answers GET on the base path; tags and type are plain query
     * strings and are null when omitted.
     */
    @GET
    Response getAll(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language, @QueryParam("tags") String tags,
            @QueryParam("type") String type);

    @GET
    @Path("/{moduleTypeUID}")
    Response getByUID(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language,
            @PathParam("moduleTypeUID") String moduleTypeUID);

}
