/*
 * Describes one OSGi configuration as a functional item: a readable map of string properties, a
 * location, and update and delete operations that report failure through IOException. Its
 * representation names the thing id "edge:services:configurations", the same string as
 * ConfigurationFactory.CONFIGURATION_FACTORY_UID. It is marked as a provider type, so it is meant
 * to be implemented by the providing side rather than by consumers.
 */
package com.zalnoren.mbs.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;
import com.zalnoren.mbs.services.things.agent.annotations.Representation;

import java.io.IOException;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents an OSGi configuration.
 */
@Item
@Name("Configuration")
@Version("2.0.0")
@Description("Represents an OSGi configuration")
@Representation(asThing = false, thingId = "edge:services:configurations")
@Definition(name = "Configuration",
		version = "2.0.0"
		, namespace = "com.bosch.iot.suite.edge.services"
)
@ProviderType
public interface Configuration extends FunctionalItem {
	/**
	 * Joins UID_PREFIX and the rest of an identifier.
	 */
	String UID_SEPARATOR = ":";
	String UID_PREFIX = "Configuration";
	/**
	 * Evaluates to "Configuration:"; building it from the two constants keeps it in step if either
	 * changes.
	 */
	String UID_PREFIX_WITH_SEPARATOR = UID_PREFIX + UID_SEPARATOR;

	/**
	 * The configuration factory uid property.
	 */
	String CONFIG_FACTORY_UID = "config.factory.uid";

	@Property
	@Description("The properties of the current configuration.")
	String PROPERTY_PROPERTIES = "properties";

	String PROPERTY_LOCATION = "location";

	/**
	 * Equals the name of the update method, as OPERATION_DELETE equals delete.
	 */
	String OPERATION_UPDATE = "update";

	String OPERATION_DELETE = "delete";

	/**
	 * Keys and values are both strings, the same map type that update accepts.
	 */
	Map<String, String> getProperties();

	String getLocation();

	/**
	 * The method returns nothing, so the applied values are seen by reading getProperties
	 * afterwards.
	 */
	@Operation
	@Description("Sets/updates the current configuration properties.")
	void update(@Description("New properties which will be applied") Map<String, String> properties) throws IOException;

	@Operation
	@Description("Deletes the current configuration.")
	void delete() throws IOException;
}
