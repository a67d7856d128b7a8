package com.zalnoren.mbs.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;
import com.zalnoren.mbs.services.things.agent.annotations.Representation;

import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.BundleException;

/**
 * Represents the bundle management service functional item.
 */
@Item
@Name("BundleFactory")
@Description("Enables bundle management via functional items.")
@Version("1.1.0")
@Representation(asThing = true)
@Definition(name = "BundleFactory",
		version = "2.0.0"
		, namespace = "com.bosch.iot.suite.edge.services"
)
@ProviderType
public interface BundleFactory extends FunctionalItemFactory<Bundle> {
	String BUNDLE_FACTORY_UID = "edge:services:bundles";

	/**
	 * BundleManagementService functional item service filter.
	 */
	@Property(access = "RWE")
	@Description("Filter used to determine which bundles will have functional item representations.")
	String PROPERTY_FILTER = "filter";

	/**
	 * Must match the name of the install method below.
	 */
	String OPERATION_INSTALL = "install";

	/**
	 * The start flag chooses whether the bundle is also started after installation; either step
	 * may fail with BundleException.
	 */
	@Operation
	@Description("Install a bundle from a specified location.")
	Bundle install(@Description("The location identifier of the bundle to install") String location,
				   @Description("Flag indication if the bundle should be started") boolean start) throws BundleException;

	/**
	 * Get the service filter.
	 *
	 * @return the filter specifying which bundle functional item representations will be created
	 */
	String getFilter();

	/**
	 * Set the service filter.
	 *
	 * @param filter the service filter
	 * @throws IOException when failed to update the service configuration
	 */
	void setFilter(@Description("A string representing the bundle filter.") String filter) throws IOException;
}
