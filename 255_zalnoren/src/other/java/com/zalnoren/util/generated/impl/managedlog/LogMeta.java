/*
 * Builds static lookup tables once, at class load, mapping fully qualified class names to arrays
 * of log tag strings. Two maps receive identical entries for the same three classes; each array
 * starts with the simple class name, followed by method names.
 */
package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

public class LogMeta {
  public static  final HashMap<String,String[]> class2names = new HashMap<String,String[]>();
  public static  final HashMap<String,String> tag2desc = new HashMap<String,String>();
  /**
   * Holds the same keys and array contents as class2names, but in separate arrays, so changing one
   * map leaves the other untouched and both must be edited together.
   */
  public static  final HashMap<String,String[]> class2tags = new HashMap<String,String[]>();
  static {
   // class names:
   class2names.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProperties",new String[] /* tags */ {"ZWCfgProperties","parse"});
   class2names.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProvider",new String[] /* tags */ {"ZWCfgProvider","findConfigPropertiesURL","getConfigForDevice","getManufacturerSpecificInfo","getZWAutoconfigMfHeader","loadCustomConfigClass","toFixedLenHEXString","wrappedGetConfigForDevice"});
   // The last two tags belong to a nested WakeUpConfig type and use an Outer::member prefix,
   // including its constructor as WakeUpConfig::WakeUpConfig.
   class2names.put("com.zalnoren.mbs.impl.services.zwave.config.provider.Activator",new String[] /* tags */ {"Activator","addingService","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","modifiedService","removedService","start","stop","WakeUpConfig::WakeUpConfig","WakeUpConfig::updated"});
   // tag names:
   class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProperties",new String[] /* tags */ {"ZWCfgProperties","parse"});
   class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.provider.ZWCfgProvider",new String[] /* tags */ {"ZWCfgProvider","findConfigPropertiesURL","getConfigForDevice","getManufacturerSpecificInfo","getZWAutoconfigMfHeader","loadCustomConfigClass","toFixedLenHEXString","wrappedGetConfigForDevice"});
   class2tags.put("com.zalnoren.mbs.impl.services.zwave.config.provider.Activator",new String[] /* tags */ {"Activator","addingService","getPropertyAsBoolean","getPropertyAsInt","getPropertyAsString","modifiedService","removedService","start","stop","WakeUpConfig::WakeUpConfig","WakeUpConfig::updated"});
  }
}
