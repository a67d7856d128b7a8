/*
 * Exposes two framework values, the start level and the initial bundle start level, as properties
 * and changes each through its own operation. Unlike the other items here it has no
 * representation, definition or provider type annotation. Both changes return void, so the new
 * value is seen by reading the matching getter.
 */
package com.zalnoren.mbs.services.things.agent.items.osgi.framework;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Framework management functional item.
 */
@Item
@Name("Framework Management")
@Version("1.0.0")
@Description("Functional item which enables framework management")
public interface FrameworkManagement extends FunctionalItem {

	/**
	 * Named without the PROPERTY_ prefix used for property keys in the other items.
	 */
	@Property
	@Description("Start level value of the Framework.")
	String START_LEVEL = "startLevel";

	@Property
	@Description("Start level value that is assigned to a bundle when it is first installed.")
	String INITIAL_BUNDLE_START_LEVEL = "initialBundleStartLevel";

	/**
	 * The operation name strings equal the method names changeStartLevel and
	 * changeInitialBundleStartLevel.
	 */
	String OPERATION_CHANGE_START_LEVEL = "changeStartLevel";

	String OPERATION_CHANGE_INITIAL_BUNDLE_START_LEVEL = "changeInitialBundleStartLevel";

	int getStartLevel();

	int getInitialBundleStartLevel();

	@Operation
	@Description("Changes the initial start level of the framework.")
	void changeStartLevel(@Description("The new start level to be applied") int startLevel);

	@Operation
	@Description("Changes the bundle initial start level.")
	void changeInitialBundleStartLevel(@Description("The new initial start level to be applied") int initialStartLevel);

}
