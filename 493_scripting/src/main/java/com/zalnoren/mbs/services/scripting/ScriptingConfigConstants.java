package com.zalnoren.mbs.services.scripting;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Marked ProviderType, so only the scripting service implements it; consumers just read the
 * constants.
 */
@ProviderType
public interface ScriptingConfigConstants {

    /**
     * <p>
     * Constant used as configuration PID for the ScriptEngine service configuration
     * </p>
     */
    String CONFIGURATION_PID = "mbs.scripting.core.pid";

    /**
     * <p>
     * Constant used as property for the path to the folder containing the scripts to be loaded on
     * scripting service activation.
     * </p>
     */
    String SCRIPTS_FOLDER_PROPERTY = "scriptsFolder";

}
