// Stand-in for the rule engine's REST resources (not served): the module types of the stand-in engine's registry, answered
// as JSON, for the parts' resources that extend it (005_com).
package org.eclipse.smarthome.automation.rest.internal;

import java.util.Locale;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.smarthome.automation.type.ModuleType;
import org.eclipse.smarthome.automation.type.ModuleTypeRegistry;
import org.eclipse.smarthome.io.rest.RESTResource;

import com.google.gson.Gson;

/**
 * The module types of the rule engine's module type registry as JSON: all (by comma-separated tags and by kind
 * trigger, condition or action) or one by UID, in the language of the request.
 */
public class ModuleTypeResource implements RESTResource {

	private ModuleTypeRegistry registry;

	protected void setModuleTypeRegistry(ModuleTypeRegistry registry) {
		this.registry = registry;
	}

	/**
	 * With no Accept-Language header this gives a null locale, where the library's resource falls
	 * back to the default locale.
	 */
	static Locale locale(String language) {
		return language == null ? null : Locale.forLanguageTag(language.split(",")[0].trim());
	}

	static String[] tags(String tags) {
		return tags == null || tags.isEmpty() ? new String[0] : tags.split(",");
	}

	static Response json(Object value) {
		return value == null ? Response.status(Response.Status.NOT_FOUND).entity("Not found").type(MediaType.TEXT_PLAIN).build()
				: Response.ok(new Gson().toJson(value), MediaType.APPLICATION_JSON).build();
	}

	@GET
	public Response getAll(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language, @QueryParam("tags") String tags, @QueryParam("type") String type) {
		Locale locale = locale(language);
		if (type == null) {
			return json(registry.getByTags(locale, tags(tags)));
		} else if ("trigger".equals(type)) {
			return json(registry.getTriggers(locale, tags(tags)));
		} else if ("condition".equals(type)) {
			return json(registry.getConditions(locale, tags(tags)));
		} else if ("action".equals(type)) {
			return json(registry.getActions(locale, tags(tags)));
		}
		return Response.status(Response.Status.BAD_REQUEST).entity("Unknown module type kind: " + type).build();
	}

	@GET
	@Path("/{moduleTypeUID}")
	public Response getByUID(@HeaderParam(HttpHeaders.ACCEPT_LANGUAGE) String language, @PathParam("moduleTypeUID") String moduleTypeUID) {
		ModuleType type = registry.get(moduleTypeUID, locale(language));
		return json(type);
	}
}
