/*
 * Declares the metatype for the MQTT connection settings that ThingsAgent reads: a required broker
 * URL with a default, and an optional username and password, which are applied only when non-null.
 * Configurable builds an instance from the component properties under CONFIGURATION_PID.
 */
package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import com.zalnoren.mbs.services.metatype.annotations.Meta;

import org.osgi.service.cm.ManagedService;

@Meta.OCD(name = "Things Agent MQTT Connection Configuration", id = ThingsAgentConfiguration.CONFIGURATION_PID)
public interface ThingsAgentConfiguration extends ManagedService {
    String CONFIGURATION_PID = "mbs.things.agent.connector.mqtt";

    @Meta.AD(required = true,
            name = "MQTT broker URL",
            description = "Represents the connection URL to the MQTT broker.",
            deflt = "tcp://ctrhost:1883")
    String url();

    @Meta.AD(required = false, name = "username", description = "Username for authentication.")
    String username();

    @Meta.AD(required = false, name = "password", description = "Password for authentication.", type = Meta.Type.Password)
    String password();

}
