/*
 * Declares the JAX-RS contract for rules under rest/rules: listing, creating, updating, deleting,
 * configuring, enabling and running a rule, and reading its triggers, conditions, actions and
 * single modules. Every sub-path starts with the rule UID segment. Whole rules travel as RuleDTO
 * JSON, while the enable flag and single config values travel as plain text. Each method returns a
 * raw Response.
 */
package com.zalnoren.mbs.services.automation.rest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.smarthome.automation.dto.RuleDTO;

@Path("rest/rules")
public interface RuleRestResource {

    /**
     * Repeated tags query parameters are gathered into the list, so ?tags=a&tags=b yields [a, b];
     * prefix is null when omitted.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Response get(@QueryParam("prefix") String namePrefix, @QueryParam("tags") List<String> tags);

    /**
     * The unannotated RuleDTO parameter receives the JSON request body.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response create(RuleDTO rule) throws IOException;

    /**
     * The rule UID comes from the path and the replacement rule from the JSON body.
     */
    @PUT
    @Path("/{ruleUID}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Response update(@PathParam("ruleUID") String ruleUID, RuleDTO rule) throws IOException;

    @GET
    @Path("/{ruleUID}")
    Response getByUID(@PathParam("ruleUID") String ruleUID);

    @DELETE
    @Path("/{ruleUID}")
    Response remove(@PathParam("ruleUID") String ruleUID);

    @GET
    @Path("/{ruleUID}/config")
    Response getConfiguration(@PathParam("ruleUID") String ruleUID) throws IOException;

    /**
     * The configuration map is read from the request body, and no media type is declared for it
     * here.
     */
    @PUT
    @Path("/{ruleUID}/config")
    Response updateConfiguration(@PathParam("ruleUID") String ruleUID, Map<String, Object> configuration)
            throws IOException;

    /**
     * The enable flag arrives as the plain-text body, not as a path or query value.
     */
    @POST
    @Path("/{ruleUID}/enable")
    @Consumes(MediaType.TEXT_PLAIN)
    Response enableRule(@PathParam("ruleUID") String ruleUID, String enable) throws IOException;

    @GET
    @Path("/{ruleUID}/triggers")
    Response getTriggers(@PathParam("ruleUID") String ruleUID);

    @GET
    @Path("/{ruleUID}/conditions")
    Response getConditions(@PathParam("ruleUID") String ruleUID);

    @GET
    @Path("/{ruleUID}/actions")
    Response getActions(@PathParam("ruleUID") String ruleUID);

    /**
     * Because moduleCategory is a free path segment, a path such as /{ruleUID}/triggers/x matches
     * here too; the last segment binds to moduleUID through the name id.
     */
    @GET
    @Path("/{ruleUID}/{moduleCategory}/{id}")
    Response getModuleById(@PathParam("ruleUID") String ruleUID, @PathParam("moduleCategory") String moduleCategory,
            @PathParam("id") String moduleUID);

    @GET
    @Path("/{ruleUID}/{moduleCategory}/{id}/config")
    Response getModuleConfig(@PathParam("ruleUID") String ruleUID, @PathParam("moduleCategory") String moduleCategory,
            @PathParam("id") String moduleUID);

    /**
     * The final path segment names the config parameter, and its value is returned as plain text.
     */
    @GET
    @Path("/{ruleUID}/{moduleCategory}/{id}/config/{param}")
    @Produces(MediaType.TEXT_PLAIN)
    Response getModuleConfigParam(@PathParam("ruleUID") String ruleUID,
            @PathParam("moduleCategory") String moduleCategory, @PathParam("id") String moduleUID,
            @PathParam("param") String param);

    /**
     * The new value for the named parameter is taken from the plain-text request body.
     */
    @PUT
    @Path("/{ruleUID}/{moduleCategory}/{id}/config/{param}")
    @Consumes(MediaType.TEXT_PLAIN)
    Response setModuleConfigParam(@PathParam("ruleUID") String ruleUID,
            @PathParam("moduleCategory") String moduleCategory, @PathParam("id") String moduleUID,
            @PathParam("param") String param, String value);

    @POST
    @Path("/{ruleUID}/runnow")
    @Consumes(MediaType.TEXT_PLAIN)
    Response runNow(@PathParam("ruleUID") String ruleUID) throws IOException;

}
