/*
 * Declares the JAX-RS contract for reading rule templates under rest/templates as JSON, either all
 * at once or one by UID. Both methods receive the Accept-Language header as language.
 */
package com.zalnoren.mbs.services.automation.rest;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("rest/templates")
public interface TemplateRestResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Response getAll(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language);

    @GET
    @Path("/{templateUID}")
    @Produces(MediaType.APPLICATION_JSON)
    Response getByUID(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language,
            @PathParam("templateUID") String templateUID);

}
