package com.welvera.domovea.automation.homestatus.services.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * Home status configuration.
 */
@ObjectClassDefinition(name = "Home Status Configuration", description = "Configuration for home status in Domovea")
public @interface HomeStatusConfig {


	/** Number of default home status. */
	public final static int NUMBER_DEFAULT_HOME_STATUS = 4;

	/** Maximum number of home status. */
	public final static int MAXIMUM_NUMBER_HOME_STATUS = 8;

	/** Home status name prefix. */
	public final static String HOME_STATUS_NAME_PREFIX = "HOME_STATUS_";

	/** Maximum number of trigger descriptors in a home status. */
	public final static int MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS = 25;

	/** Names of 1st home status (by default, ENABLE). */
	public final static String HOME_STATUS_NAME_1 = "Home";

	/** Names of 2nd home status (by default, DISABLE). */
	public final static String HOME_STATUS_NAME_2 = "Absence";

	/** Names of 3rd home status (by default, DISABLE). */
	public final static String HOME_STATUS_NAME_3 = "Night";

	/** Names of 4th home status (by default, DISABLE). */
	public final static String HOME_STATUS_NAME_4 = "Holiday";

	/** Icon of 1st home status (by default, ENABLE). */
	public final static String HOME_STATUS_ICON_1 = "at-home-white";

	/** Icons of 2nd home status (by default, DISABLE). */
	public final static String HOME_STATUS_ICON_2 = "hs-shortabsence";

	/** Icons of 3th home status (by default, DISABLE). */
	public final static String HOME_STATUS_ICON_3 = "hs-night";

	/** Icons of 4th home status (by default, DISABLE). */
	public final static String HOME_STATUS_ICON_4 = "hs-plane";

	/** Home status number's configuration id. */
	@AttributeDefinition(name = "Number of default Home Status", description = "Determines the number of default Home Status.")
	public int numberDefaultHomeStatus() default NUMBER_DEFAULT_HOME_STATUS;

	/** Default names of home status id. */
	@AttributeDefinition(name = "Names of default Home Status", description = "Determines the names of default Home Status.")
	public String[] defaultHomeStatusNames() default { HOME_STATUS_NAME_1, HOME_STATUS_NAME_2, HOME_STATUS_NAME_3,
			HOME_STATUS_NAME_4 };

	/** Default icons of home status id. */
	@AttributeDefinition(name = "Icons of default Home Status", description = "Determines the icons of default Home Status.")
	public String[] defaultHomeStatusIcons() default { HOME_STATUS_ICON_1, HOME_STATUS_ICON_2, HOME_STATUS_ICON_3,
			HOME_STATUS_ICON_4 };

	/** Home status maxinum number's configuration id. */
	@AttributeDefinition(name = "Maximum number of Home Status", description = "Determines the maximum number of Home Status.")
	public int maximumNumberHomeStatus() default MAXIMUM_NUMBER_HOME_STATUS;

	/** Home status name prefix's configuration id. */
	@AttributeDefinition(name = "Home Status prefix for its name", description = "Determines the prefix for the name of the Home Status.")
	public String homeStatusNamePrefix() default HOME_STATUS_NAME_PREFIX;

	/** Maximum number of trigger descriptors' configuration id. */
	@AttributeDefinition(name = "Maximum number of trigger descriptors in a Home Status", description = "Determines the maximum number of trigger descriptors in a Home Status.")
	public int maximumNumberTriggerDescriptors() default MAXIMUM_NUMBER_TRIGGER_DESCRIPTORS;

}
