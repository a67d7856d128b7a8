package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

/**
 * The things agent's settings, read once when its component activates.
 */
@Meta.OCD(name = "Things Agent Configuration", id = ThingAdminConfiguration.CONFIGURATION_PID)
public interface ThingAdminConfiguration extends ManagedService {
    /**
     * The defaults in the Meta.AD annotations match the initial fields of
     * ThingAdminConfigurationImpl: false, "NONE", "" and "". Change both together, or the defaults
     * will differ depending on whether a dictionary has come yet.
     */
    String CONFIGURATION_PID = "com.zalnoren.mbs.services.thing.agent.pid";

    /**
     * True: the agent reads its gateway and tenant ids from its own configuration (pid
     * mbs.things.agent); false: it waits for a Config service with id mbs.things.agent.
     */
    @Meta.AD(required = false, name = "Self configuration", deflt = "false",
            description = "Whether the agent creates its own gateway configuration.")
    boolean selfConfig();

    /**
     * When the agent starts: FRAMEWORK_STARTED, PLATFORM_STATE_ACTIVE, or anything else for at once.
     */
    @Meta.AD(required = false, name = "Activation option", deflt = "NONE",
            description = "When the agent starts: FRAMEWORK_STARTED, PLATFORM_STATE_ACTIVE or NONE.")
    String activateOption();

    /**
     * An LDAP filter over thingId and definition; matching things are left out. Empty: none.
     */
    @Meta.AD(required = false, name = "Excluded things", deflt = "",
            description = "LDAP filter over thingId and definition of the things to leave out.")
    String thingExcludingFilter();

    /**
     * An LDAP filter over thingId, featureId and definition; matching features are left out.
     */
    @Meta.AD(required = false, name = "Excluded features", deflt = "",
            description = "LDAP filter over thingId, featureId and definition of the features to leave out.")
    String featureExcludingFilter();
}
