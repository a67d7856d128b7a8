// Stand-in for the rule engine's REST resources (not served): the templates of the stand-in engine's registry, answered
// as JSON, for the parts' resources that extend it (005_com).
package org.eclipse.smarthome.automation.rest.internal;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.smarthome.automation.template.RuleTemplate;
import org.eclipse.smarthome.automation.template.TemplateRegistry;
import org.eclipse.smarthome.io.rest.RESTResource;

/**
 * The rule templates of the rule engine's template registry as JSON: all, or one by UID, in the language of the
 * request.
 */
public class TemplateResource implements RESTResource {

	private TemplateRegistry<RuleTemplate> registry;

	protected void setTemplateRegistry(TemplateRegistry<RuleTemplate> registry) {
		this.registry = registry;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAll(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language) {
		return ModuleTypeResource.json(registry.getAll(ModuleTypeResource.locale(language)));
	}

	@GET
	@Path("/{templateUID}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getByUID(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language, @PathParam("templateUID") String templateUID) {
		return ModuleTypeResource.json(registry.get(templateUID, ModuleTypeResource.locale(language)));
	}
}
