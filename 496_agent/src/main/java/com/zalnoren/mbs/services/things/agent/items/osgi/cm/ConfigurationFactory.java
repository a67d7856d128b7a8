/*
 * Declares the functional item that manages Configuration items, shown as a thing of its own. A
 * filter string chooses which configurations get representations; it is read with getFilter and
 * changed with setFilter, which may fail with IOException.
 */
package com.zalnoren.mbs.services.things.agent.items.osgi.cm;

import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;
import com.zalnoren.mbs.services.things.agent.annotations.Representation;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Represents the Configuration Management service functional item.
 */
@Item
@Name("ConfigurationFactory")
@Description("Enables configuration management via functional items.")
@Representation(asThing = true)
@Definition(name = "ConfigurationFactory",
		version = "2.0.0"
		, namespace = "com.bosch.iot.suite.edge.services"
)
@Version("2.0.0")
@ProviderType
public interface ConfigurationFactory extends FunctionalItemFactory<Configuration> {
	/**
	 * Must stay equal to the thingId in Configuration's representation, which points its items at
	 * this factory.
	 */
	String CONFIGURATION_FACTORY_UID = "edge:services:configurations";

	@Property(access = "RWE")
	@Description("Filter used to determine which configurations will have functional item representations.")
	String PROPERTY_FILTER = "filter";

	String getFilter();

	/**
	 * Unlike BundleFactory.setFilter, the parameter carries no description annotation.
	 */
	void setFilter(String filter) throws IOException;
}
