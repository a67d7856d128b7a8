// Stand-in for the rule engine's REST resources (not served): the rules of the stand-in engine's registry, answered
// as JSON, for the parts' resources that extend it (005_com).
package org.eclipse.smarthome.automation.rest.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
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

import org.eclipse.smarthome.automation.Module;
import org.eclipse.smarthome.automation.Rule;
import org.eclipse.smarthome.automation.RuleRegistry;
import org.eclipse.smarthome.automation.dto.RuleDTO;
import org.eclipse.smarthome.automation.dto.RuleDTOMapper;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.io.rest.RESTResource;

/**
 * The rules of the rule engine's rule registry: listed (by name prefix and tags), created, changed, deleted, enabled
 * and run; their config and their modules' configs read and written. Answers are JSON; an unknown rule or module is
 * 404.
 */
public class RuleResource implements RESTResource {

	private RuleRegistry registry;

	protected void setRuleRegistry(RuleRegistry registry) {
		this.registry = registry;
	}

	/** The rule with its enabled flag and status. */
	private Map<String, Object> enriched(Rule rule) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("uid", rule.getUID());
		result.put("name", rule.getName());
		result.put("description", rule.getDescription());
		result.put("tags", rule.getTags());
		result.put("triggers", rule.getTriggers());
		result.put("conditions", rule.getConditions());
		result.put("actions", rule.getActions());
		result.put("configuration", properties(rule.getConfiguration()));
		result.put("enabled", registry.isEnabled(rule.getUID()));
		result.put("status", registry.getStatusInfo(rule.getUID()));
		return result;
	}

	private static Map<String, Object> properties(Configuration configuration) {
		return configuration == null ? null : configuration.getProperties();
	}

	private static Response notFound() {
		return Response.status(Response.Status.NOT_FOUND).entity("No such rule or module").type(MediaType.TEXT_PLAIN).build();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response get(@QueryParam("prefix") String namePrefix, @QueryParam("tags") List<String> tags) {
		Collection<Rule> rules = tags == null || tags.isEmpty() ? registry.getAll()
				: registry.getByTags(tags.toArray(new String[tags.size()]));
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Rule rule : rules) {
			if (namePrefix == null || rule.getName() != null && rule.getName().startsWith(namePrefix)) {
				result.add(enriched(rule));
			}
		}
		return ModuleTypeResource.json(result);
	}

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response create(RuleDTO rule) {
		if (rule == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("No rule given").build();
		}
		// Answers 201 with the rule in the body and no Location header, where the library's
		// resource sets a Location header to the new rule. Any IllegalArgumentException becomes
		// 409, as in the library.
		try {
			return Response.status(Response.Status.CREATED).entity(
					ModuleTypeResource.json(enriched(registry.add(RuleDTOMapper.map(rule)))).getEntity())
					.type(MediaType.APPLICATION_JSON).build();
		} catch (IllegalArgumentException e) {
			return Response.status(Response.Status.CONFLICT).entity(e.getMessage()).build();
		}
	}

	@PUT
	@Path("/{ruleUID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response update(@PathParam("ruleUID") String ruleUID, RuleDTO rule) {
		if (rule == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("No rule given").build();
		}
		rule.uid = ruleUID;
		return registry.update(RuleDTOMapper.map(rule)) == null ? notFound() : Response.ok().build();
	}

	@GET
	@Path("/{ruleUID}")
	public Response getByUID(@PathParam("ruleUID") String ruleUID) {
		Rule rule = registry.get(ruleUID);
		return rule == null ? notFound() : ModuleTypeResource.json(enriched(rule));
	}

	@DELETE
	@Path("/{ruleUID}")
	public Response remove(@PathParam("ruleUID") String ruleUID) {
		return registry.remove(ruleUID) == null ? notFound() : Response.ok().build();
	}

	@GET
	@Path("/{ruleUID}/config")
	public Response getConfiguration(@PathParam("ruleUID") String ruleUID) {
		Rule rule = registry.get(ruleUID);
		return rule == null ? notFound() : ModuleTypeResource.json(properties(rule.getConfiguration()));
	}

	@PUT
	@Path("/{ruleUID}/config")
	public Response updateConfiguration(@PathParam("ruleUID") String ruleUID, Map<String, Object> configuration) {
		Rule rule = registry.get(ruleUID);
		if (rule == null || rule.getConfiguration() == null) {
			return notFound();
		}
		rule.getConfiguration().setProperties(configuration);
		registry.update(rule);
		return Response.ok().build();
	}

	@POST
	@Path("/{ruleUID}/enable")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response enableRule(@PathParam("ruleUID") String ruleUID, String enable) {
		if (registry.get(ruleUID) == null) {
			return notFound();
		}
		// Only "true" (any case) enables, so an empty or missing body disables the rule. The
		// library's resource disables only on "false" and enables on anything else.
		registry.setEnabled(ruleUID, Boolean.parseBoolean(enable == null ? null : enable.trim()));
		return Response.ok().build();
	}

	@GET
	@Path("/{ruleUID}/triggers")
	public Response getTriggers(@PathParam("ruleUID") String ruleUID) {
		Rule rule = registry.get(ruleUID);
		return rule == null ? notFound() : ModuleTypeResource.json(rule.getTriggers());
	}

	@GET
	@Path("/{ruleUID}/conditions")
	public Response getConditions(@PathParam("ruleUID") String ruleUID) {
		Rule rule = registry.get(ruleUID);
		return rule == null ? notFound() : ModuleTypeResource.json(rule.getConditions());
	}

	@GET
	@Path("/{ruleUID}/actions")
	public Response getActions(@PathParam("ruleUID") String ruleUID) {
		Rule rule = registry.get(ruleUID);
		return rule == null ? notFound() : ModuleTypeResource.json(rule.getActions());
	}

	/** The module of the rule in the category (triggers, conditions or actions) with the ID, or null. */
	private Module module(String ruleUID, String moduleCategory, String moduleUID) {
		Rule rule = registry.get(ruleUID);
		List<? extends Module> modules = rule == null ? null
				: "triggers".equals(moduleCategory) ? rule.getTriggers()
						: "conditions".equals(moduleCategory) ? rule.getConditions()
								: "actions".equals(moduleCategory) ? rule.getActions() : null;
		if (modules != null) {
			for (Module module : modules) {
				if (module.getId().equals(moduleUID)) {
					return module;
				}
			}
		}
		return null;
	}

	@GET
	@Path("/{ruleUID}/{moduleCategory}/{id}")
	public Response getModuleById(@PathParam("ruleUID") String ruleUID, @PathParam("moduleCategory") String moduleCategory, @PathParam("id") String moduleUID) {
		Module module = module(ruleUID, moduleCategory, moduleUID);
		return module == null ? notFound() : ModuleTypeResource.json(module);
	}

	@GET
	@Path("/{ruleUID}/{moduleCategory}/{id}/config")
	public Response getModuleConfig(@PathParam("ruleUID") String ruleUID, @PathParam("moduleCategory") String moduleCategory, @PathParam("id") String moduleUID) {
		Module module = module(ruleUID, moduleCategory, moduleUID);
		return module == null ? notFound() : ModuleTypeResource.json(properties(module.getConfiguration()));
	}

	@GET
	@Path("/{ruleUID}/{moduleCategory}/{id}/config/{param}")
	@Produces(MediaType.TEXT_PLAIN)
	public Response getModuleConfigParam(@PathParam("ruleUID") String ruleUID, @PathParam("moduleCategory") String moduleCategory, @PathParam("id") String moduleUID, @PathParam("param") String param) {
		Module module = module(ruleUID, moduleCategory, moduleUID);
		Object value = module == null || module.getConfiguration() == null ? null : module.getConfiguration().get(param);
		return value == null ? notFound() : Response.ok(value.toString(), MediaType.TEXT_PLAIN).build();
	}

	@PUT
	@Path("/{ruleUID}/{moduleCategory}/{id}/config/{param}")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response setModuleConfigParam(@PathParam("ruleUID") String ruleUID, @PathParam("moduleCategory") String moduleCategory, @PathParam("id") String moduleUID, @PathParam("param") String param, String value) {
		Module module = module(ruleUID, moduleCategory, moduleUID);
		if (module == null) {
			return notFound();
		}
		if (module.getConfiguration() == null) {
			module.setConfiguration(new Configuration());
		}
		module.getConfiguration().put(param, value);
		registry.update(registry.get(ruleUID));
		return Response.ok().build();
	}

	@POST
	@Path("/{ruleUID}/runnow")
	@Consumes(MediaType.TEXT_PLAIN)
	public Response runNow(@PathParam("ruleUID") String ruleUID) {
		if (registry.get(ruleUID) == null) {
			return notFound();
		}
		registry.runNow(ruleUID);
		return Response.ok().build();
	}
}
