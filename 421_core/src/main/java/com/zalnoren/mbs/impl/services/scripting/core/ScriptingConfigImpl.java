/*
 * Holds the scripts folder setting, replaced each time the configuration admin calls updated;
 * until the first call the folder is null.
 */
package com.zalnoren.mbs.impl.services.scripting.core;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class ScriptingConfigImpl implements ManagedService, ScriptingConfig {
	private String scriptsFolder;

    private static String scriptsFolderDefault = "../../../scripts";

	public void updated(Dictionary properties) throws ConfigurationException {
        if (properties != null) {
            // The default is handed to the conversion as its fallback value.
            scriptsFolder = Configurable.STRING.convert(Configurable.get("scriptsFolder", properties, true), scriptsFolderDefault);
        } else {
            // ManagedService receives null when no configuration exists, so the folder resets to
            // the same default.
            scriptsFolder = scriptsFolderDefault;
        }
	}

	public String scriptsFolder() {
		return scriptsFolder;
	}
}
