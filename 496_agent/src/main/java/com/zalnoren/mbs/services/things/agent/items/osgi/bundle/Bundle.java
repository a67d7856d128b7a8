package com.zalnoren.mbs.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;
import com.zalnoren.mbs.services.things.agent.annotations.Definition;
import com.zalnoren.mbs.services.things.agent.annotations.Representation;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.BundleException;

/**
 * Represents a single bundle in the OSGi framework.
 */
@Item
@Name("Bundle")
@Description("Represents a single bundle in the OSGi framework.")
@Version("2.0.0")
@Representation(asThing = false, thingId = "edge:services:bundles")
@Definition(name = "Bundle",
		version = "2.0.0"
		, namespace = "com.bosch.iot.suite.edge.services"
)
@ProviderType
public interface Bundle extends FunctionalItem {
	/**
	 * Shared separator between the uid prefix and the rest of the uid.
	 */
	String UID_SEPARATOR = ":";

	String UID_PREFIX = "Bundle";

	/**
	 * Uids built from this prefix read like "Bundle:" followed by the remainder, for example
	 * "Bundle:42".
	 */
	String UID_PREFIX_WITH_SEPARATOR = UID_PREFIX + UID_SEPARATOR;

	/**
	 * Holds the bundle id of the current bundle.
	 */
	String PROPERTY_ID = "id";

	/**
	 * Holds the state of the current bundle.
	 */
	@Property
	@Description("Holds the state of the current bundle.")
	String PROPERTY_STATE = "state";

	/**
	 * Holds the symbolic name of the current bundle.
	 */
	@Property
	@Description("The symbolic name of the current bundle.")
	String PROPERTY_SYMBOLIC_NAME = "symbolicName";

	/**
	 * Holds the version of the current bundle.
	 */
	@Property
	@Description("The version of the current bundle.")
	String PROPERTY_VERSION = "version";

	/**
	 * Operation names match the annotated method names below and must change together with them.
	 */
	String OPERATION_START = "start";

	String OPERATION_STOP = "stop";

	String OPERATION_UNINSTALL = "uninstall";

	String OPERATION_UPDATE = "update";

	/**
	 * Kept equal to the method name updateFromURL, including its capitalisation.
	 */
	String OPERATION_UPDATE_FROM_URL = "updateFromURL";

	/**
	 * Get the bundle ID of the current bundle.
	 */
	long getId();

	/**
	 * Get the state of the current bundle.
	 */
	State getState();

	/**
	 * Get the symbolic name of the current bundle.
	 */
	String getSymbolicName();

	/**
	 * Get the version of the current bundle.
	 */
	String getVersion();

	/**
	 * Each operation is declared to throw BundleException, which callers have to handle.
	 */
	@Operation
	@Description("Starts the current bundle.")
	void start() throws BundleException;

	@Operation
	@Description("Stops the current bundle.")
	void stop() throws BundleException;

	@Operation
	@Description("Uninstalls the current bundle.")
	void uninstall() throws BundleException;

	@Operation
	@Description("Updates the current bundle.")
	void update() throws BundleException;

	@Operation
	@Description("Updates the current bundle from a new URL or location.")
	void updateFromURL(@Description("The location identifier of the bundle to update") String location) throws BundleException;

	/**
	 * Only five states are listed, so a bundle state outside this set has no constant here.
	 */
	@Version("1.0.0")
	enum State {
		INSTALLED,
		RESOLVED,
		ACTIVE,
		STARTING,
		STOPPING
	}

}
