/*
 * Exposes console commands over the ThingAdmin service: "get" prints one thing as indented JSON,
 * and "list" prints a table of thing IDs and model versions. Activation registers the annotated
 * commands under the "Things" group through the base class, and deactivation closes them again.
 * JSON output flows from toJsonString into toJson(Thing), which nests toJson(Feature) for each
 * feature; both render types through toString(Type).
 */
package com.zalnoren.mbs.impl.services.things.agent.commands;

import com.zalnoren.mbs.services.things.agent.Feature;
import com.zalnoren.mbs.services.things.agent.Thing;
import com.zalnoren.mbs.services.things.agent.ThingAdmin;
import com.zalnoren.mbs.services.things.agent.Type;
import com.zalnoren.util.pcommands.AnnotatedCommands;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.pcommands.annotations.Argument;
import com.zalnoren.util.pcommands.annotations.Command;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * An empty service list means the component publishes no OSGi service of its own, and immediate
 * makes it activate as soon as its ThingAdmin reference is satisfied.
 */
@Component(name = "ThingAdminCommands", service = {}, immediate = true)
public class ThingAdminCommands extends AnnotatedCommands {

	// Left-aligns the ID in 70 columns and the version in 5; longer values are not cut and shift
	// the following column.
	private static final String FORMAT = "%-70s %-5s";

	@Reference
	private volatile ThingAdmin thingAdmin;

	public ThingAdminCommands() {
		// The bundle context comes from the bundle that holds PluggableCommands, not from this
		// component's own bundle.
		super(FrameworkUtil.getBundle(PluggableCommands.class).getBundleContext(), "Things",
				"ThingAdmin Commands");
	}

	@Activate
	public void activate() {
		register();
	}

	@Deactivate
	public void deactivate() {
		close();
	}

	@Command(description = "Lists specific thing by its ID")
	public void get(PrintStream out, @Argument(description = "id", required = true) String id) {
		StringBuilder builder = new StringBuilder();
		Thing thing = thingAdmin.thing(id);
		// An unknown ID prints a not-found message instead of failing.
		if (thing != null) {
			builder.append(toJsonString(thing));
		} else {
			builder.append("Thing with id ").append(id).append(" not found.");
		}
		out.println(builder);
	}

	@Command(description = "Lists things from specific type", aliases = "ls")
	public void list(PrintStream out) {
		StringBuilder builder = new StringBuilder();
		String header = String.format(FORMAT, "ID", "Version");
		builder.append(header);
		builder.append("\n");
		builder.append("-------------------------------------------------------------------------------------------");
		builder.append("\n");
		// Reads the volatile field once, so the null check and the later calls use the same
		// instance even if the reference changes meanwhile.
		ThingAdmin ta = thingAdmin;
		if (ta != null) {
			List<String> thingIds = ta.things();
			for (int i = 0; i < thingIds.size(); i++) {
				Thing thing = ta.thing(thingIds.get(i));
				Type model = thing.model();
				// A thing without a model shows "n/a" in the version column.
				String row = String.format(FORMAT, thing.id(), model != null ? model.version() : "n/a");
				builder.append(row);
				builder.append("\n");
			}
			out.println(builder);
		} else {
			out.println("Thing Admin service not available!");
		}
	}

	private static JSONObject toJson(Thing thing) {
		JSONObject result = new JSONObject();
		result.put("thingId", thing.id());
		result.put("policyId", thing.policyId());
		// Absent or empty sections are left out, so the JSON only holds populated keys.
		if (thing.model() != null) {
			result.put("definition", toString(thing.model()));
		}
		Map<String, Object> attributes = thing.attributes();
		if (attributes != null && !attributes.isEmpty()) {
			result.put("attributes", thing.attributes());
		}
		Map<String, Feature> features = thing.features();
		if (features != null && !features.isEmpty()) {
			JSONObject jsonFeatures = new JSONObject();
			features.forEach((id, feature) -> jsonFeatures.put(id, toJson(feature)));
			result.put("features", jsonFeatures);
		}
		return result;
	}

	private static String toJsonString(Thing thing) {
		// Pretty-prints with an indent of two spaces per level.
		return toJson(thing).toString(2);
	}

	private static JSONObject toJson(Feature feature) {
		JSONObject result = new JSONObject();
		Type[] definitions = feature.definition();
		if (definitions != null && definitions.length > 0) {
			JSONArray jsonDefinitions = new JSONArray();
			// Each definition becomes an "id:version" string, kept in array order.
			Stream.of(definitions).forEach((type) -> jsonDefinitions.put(toString(type)));
			result.put("definition", jsonDefinitions);
		}
		Map<String, Object> properties = feature.properties();
		if (properties != null && !properties.isEmpty()) {
			result.put("properties", properties);
		}
		return result;
	}

	private static String toString(Type type) {
		// For example, id "sensor" with version "1.0" yields "sensor:1.0", while a null version
		// yields just "sensor".
		String result = type.id();
		if (type.version() != null) {
			result = result + ":" + type.version();
		}
		return result;
	}

}
