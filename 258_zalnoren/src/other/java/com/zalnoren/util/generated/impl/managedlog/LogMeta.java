/*
 * Holds static lookup tables for managed logging, filled once when the class is initialised. They
 * map class names to name arrays and tags to descriptions. In each name array, index 0 is the
 * simple class name and later entries are method names.
 */
package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

public class LogMeta {
	/**
	 * Keyed by fully qualified class name. In the shown configurators the method id passed to
	 * trace_debug_new equals the index in this array, for example 1 for applyConfig and 2 for
	 * setButtonModeConfigParam.
	 */
	public static final HashMap<String, String[]> class2names = new HashMap<String, String[]>();

	/**
	 * Maps a tag string, as declared in a package's LogSource annotation, to its description.
	 */
	public static final HashMap<String, String> tag2desc = new HashMap<String, String>();
	/**
	 * Filled below with, for each class, the same array that class2names holds.
	 */
	public static final HashMap<String, String[]> class2tags = new HashMap<String, String[]>();

	static {
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_008a_0014_0000.Configurator", new String[] {"Configurator","applyConfig"});
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130.Configurator", new String[] {"Configurator","applyConfig"});
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003.Configurator", new String[] {"Configurator","applyConfig","fillCCParams","setAssociationCommandConfiguration","setButtonModeConfigParam"});
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016.Configurator", new String[] {"Configurator","applyConfig","setButtonModeConfigParam"});
class2names.put("com.zalnoren.mbs.impl.services.zwave.config.Activator", new String[] {"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
class2names.put("com.zalnoren.mbs.services.zwave.config.cco_0060_0006_0001.Configurator", new String[] {"Configurator","applyConfig"});

// Only one tag is registered, the one that both shown package-info files declare.
tag2desc.put("zwave.device.configuration.custom", "Z-Wave Custom Device Configurations");
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_008a_0014_0000.Configurator", new String[] {"Configurator","applyConfig"});
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0001_4952_3130.Configurator", new String[] {"Configurator","applyConfig"});
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0003.Configurator", new String[] {"Configurator","applyConfig","fillCCParams","setAssociationCommandConfiguration","setButtonModeConfigParam"});
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016.Configurator", new String[] {"Configurator","applyConfig","setButtonModeConfigParam"});
class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.Activator", new String[] {"Activator","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","start","stop"});
class2tags.put("com.zalnoren.mbs.services.zwave.config.cco_0060_0006_0001.Configurator", new String[] {"Configurator","applyConfig"});
	}
}
