/*
 * Builds LDAP filters that select functional items from handler inputs, and copies a found item's
 * fields back into outputs. The constructor declares five inputs (uid, name, objectClass, tags,
 * attributes) and five required outputs under the same keys. createFiTrackerFilter type-checks
 * each input value and appends escaped (key=value) clauses to a string that always starts with the
 * FunctionalItem objectClass clause. One of the createLDAPFilter overloads then wraps that clause
 * string in an AND. addItemOutputs fills an output map under the same five keys.
 */
package com.zalnoren.mbs.impl.services.automation.handler.core;

import com.google.gson.Gson;
import com.zalnoren.mbs.services.automation.ParameterMetadata;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;
import com.zalnoren.util.ldap.LDAPFilterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

/**
 * Abstract handler providing utils and handler for common behavior for
 * Functional Item trackers.
 *
 */
public abstract class FunctionalItemHandler extends AbstractHandler {

	protected static final String MESSAGE = "Functional Item not available.";
	/**
	 * Serializes attribute values of any type to JSON text so they can be used as filter values.
	 */
	protected static final Gson GSON = new Gson();

	protected BundleContext bundleContext;
	protected FunctionalItemAdminSpi fiAdminSpi;

	public FunctionalItemHandler() {
		inputs = new ArrayList<>();
		outputs = new ArrayList<>();
		// The name and objectClass parameters are built from uid with id(...) plus their own name,
		// description and context.
		ParameterMetadata uid = ParameterMetadata.generic("uid", new String[] { String.class.getName() })
				.name("Item UID").description("Defines item UID for the filter.").context("item.uid");
		ParameterMetadata name = uid.id("name").name("Item Name").description("Defines item name for the filter.")
				.context("item.name");
		ParameterMetadata objectClass = uid.id("objectClass").name("Item Object Class")
				.description("Defines item object class for the filter.").context("item.objectClass");
		ParameterMetadata tags = ParameterMetadata
				.generic("tags", new String[] { Set.class.getName(), String.class.getName() }).name("Item Tags")
				.description("Defines item tags for the filter.").context("item.tags");
		ParameterMetadata attributes = ParameterMetadata.any("attributes", new String[] { Map.class.getName() })
				.name("Item Attributes").description("Defines item attributes for the filter.").context("item.attributes");
		
		inputs.add(uid);
		inputs.add(name);
		inputs.add(objectClass);
		inputs.add(tags);
		inputs.add(attributes);

		// The outputs are built from the input metadata objects, each given a new description and
		// marked required.
		outputs.add(uid.description("Provides item UID.").required(true));
		outputs.add(name.description("Provides item name.").required(true));
		// The objectClass output is declared as a List of String, while the objectClass input
		// accepts only a single String.
		outputs.add(objectClass.classes(new String[] { List.class.getName(), String.class.getName() })
				.description("Provides item object classes.").required(true));
		outputs.add(tags.description("Provides item tags.").required(true));
		outputs.add(attributes.description("Provides item attributes.").required(true));
	}

	/**
	 * Example: inputs {uid: "a1", tags: {"x"}} give "(objectClass=<FunctionalItem class
	 * name>)(uid=a1)(tags=x)" when the values need no escaping. Inputs that are left out add
	 * nothing, so an empty map gives only the objectClass clause. A wrongly typed value throws
	 * IllegalArgumentException. The result is not yet wrapped in (&...).
	 */
	protected String createFiTrackerFilter(Map<String, Object> inputValues) {
		String functionalItemFilter = createFunctionalItemFilter("", "objectClass", FunctionalItem.class.getName());
		functionalItemFilter = createFunctionalItemFilter(functionalItemFilter, "uid",
				(String) validateProperty("uid", inputValues, String.class));
		functionalItemFilter = createFunctionalItemFilter(functionalItemFilter, "name",
				(String) validateProperty("name", inputValues, String.class));
		functionalItemFilter = createFunctionalItemFilter(functionalItemFilter, "objectClass",
				(String) validateProperty("objectClass", inputValues, String.class));
		functionalItemFilter = createFunctionalItemTagsFilter(functionalItemFilter, "tags",
				(Set) validateProperty("tags", inputValues, Set.class));
		functionalItemFilter = createFunctionalItemAttributesFilter(functionalItemFilter,
				(Map) validateProperty("attributes", inputValues, Map.class));
		return functionalItemFilter;
	}

	/**
	 * With the example above this returns "(&(objectClass=...)(uid=a1)(tags=x))".
	 */
	protected String createLDAPFilter(String functionalItemFilter) {
		return String.format("(&%s)", functionalItemFilter);
	}

	/**
	 * Prepends one extra clause. Key and value are inserted as given without escaping, so callers
	 * must pass text that is already valid filter syntax.
	 */
	protected String createLDAPFilter(String key, String value, String functionalItemFilter) {
		return String.format("(&(%s=%s)%s)", key, value, functionalItemFilter);
	}

	private static Object validateProperty(String configProp, Map<String, Object> configuration,
			Class<?> propertyType) {
		Object propVal = configuration.get(configProp);
		// A null value passes through, so absent inputs are skipped. Subclasses are accepted, for
		// example a HashSet where a Set is expected.
		if (propVal != null && !propertyType.isAssignableFrom(propVal.getClass())) {
			throw new IllegalArgumentException(
					String.format(AbstractHandler.INCORRECT_INPUT_TYPE, configProp, propertyType.getName(), propVal.getClass().getName()));
		}
		return propVal;
	}

	private static String createFunctionalItemFilter(String filter, String key, String value) {
		if (value != null) {
			// A null value leaves the filter unchanged. Otherwise the value is escaped so filter
			// characters inside it cannot alter the clause structure.
			return String.format("%s(%s=%s)", filter, key, LDAPFilterUtil.escapeValue(value));
		}
		return filter;
	}

	private static String createFunctionalItemTagsFilter(String filter, String key, Set<String> tags) {
		String res = filter;
		if (tags != null) {
			// Each tag adds its own clause, so under the outer AND an item must carry every tag
			// given. The clauses follow the set's iteration order.
			for (String tag : tags) {
				res = createFunctionalItemFilter(res, key, tag);
			}
		}
		return res;
	}

	private static String createFunctionalItemAttributesFilter(String filter, Map<String, ?> attributes) {
		String res = filter;
		if (attributes != null) {
			for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
				// The key is escaped here, and the JSON value is escaped again inside
				// createFunctionalItemFilter. For example, the string value "on" becomes "\"on\"",
				// so the clause compares against the quoted JSON form.
				res = createFunctionalItemFilter(res, LDAPFilterUtil.escapeValue(attribute.getKey()),
						GSON.toJson(attribute.getValue()));
			}
		}
		return res;
	}
	
	/**
	 * Writes the five keys declared as outputs in the constructor. Any entries already under those
	 * keys are overwritten.
	 */
	protected void addItemOutputs(FunctionalItem fi, Map<String, Object> outputValues) {
		outputValues.put("uid", fi.getUID());
		outputValues.put("name", fi.getName());
		outputValues.put("tags", fi.getTags());
		outputValues.put("objectClass", fi.getObjectClass());
		outputValues.put("attributes", fi.getAttributes());
	}

}
