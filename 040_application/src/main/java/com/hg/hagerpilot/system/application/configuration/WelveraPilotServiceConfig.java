package com.hg.hagerpilot.system.application.configuration;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * This interface describes the component configuration object used to define the properties that will be used by the
 * WelveraPilotService component.
 *
 */
@ObjectClassDefinition(name = "WelveraPilotService configuration",
        description = "Configuration object used to parameter the WelveraPilotServie")
public @interface WelveraPilotServiceConfig {

    /**
     * Get commands allowing to do a reset factory.
     *
     * @return String[] commandsResetFactory.
     */
    @AttributeDefinition(name = "commandsResetFactory", description = "Get commands allowing to do a reset factory.")
    String[] commandsResetFactory() default {"/usr/sbin/fw_setenv part_sys1_flag NOK",
        "/usr/sbin/fw_setenv part_sys2_flag NOK", "/sbin/reboot -f"};

    /**
     * Get exclude languages.
     *
     * @return String[] excludeLanguages.
     */
    @AttributeDefinition(name = "excludeLanguages", description = "Get exclude languages.")
    String[] excludeLanguages() default {"NL", "IT", "ES", "PT", "NO", "FI", "TR", "PL", "ZH", "RU", "AR", "EL"};
}
