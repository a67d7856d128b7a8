/*
 * Holds static logging lookup tables that a static initializer fills once when the class loads:
 * class names to method-name lists, log tags to descriptions, and a second table keyed by class
 * name.
 */
package com.zalnoren.util.generated.impl.managedlog;

import java.util.HashMap;

/**
 * Has only static members, and the static block below runs during class initialization, before any
 * of these fields is first read.
 */
public class LogMeta {
    /**
     * The key is a fully qualified class name; the value starts with the simple class name,
     * followed by that class's method names in alphabetical order.
     */
    public final static HashMap<String, String[]> class2names = new HashMap<String, String[]>();
    /**
     * Maps a log tag to its readable description; looking up an unknown tag returns null.
     */
    public final static HashMap<String, String> tag2desc = new HashMap<String, String>();
    /**
     * Keyed by fully qualified class name like class2names; each value here also begins with the
     * simple class name.
     */
    public final static HashMap<String, String[]> class2tags = new HashMap<String, String[]>();

    static {
        class2names.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClassPreFIMCompatible", new String[] {
        "ZWaveMetaDeviceClassPreFIMCompatible"
        , "getOperationMetaData"
        , "getOperationNames"
        , "getPropertyMetaData"
        , "getPropertyNames"
        , "getType"
        , "getUIDPostfix"
        });
        // The utility's two search methods follow its simple name and match the methods declared
        // in ZWaveHDMAdapterUtils.
        class2names.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils", new String[] {
        "ZWaveHDMAdapterUtils"
        , "getCommandClassDeepSearch"
        , "getCommandClassSecurityPrioritySearch"
        });
        class2names.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass", new String[] {
        "ZWaveMetaDeviceClass"
        , "createIllegalArgumentException"
        , "createUnsupportedOperationException"
        , "createZWaveDeviceSpiException"
        , "createZWaveInsufficientInformationException"
        , "createZWaveUnsupportedDeviceException"
        , "dispose"
        , "doGetAfterSet"
        , "getAfterSet"
        , "getAttributes"
        , "getCommandClass"
        , "getItemMetadata"
        , "getMessageListenerChannels"
        , "getName"
        , "getObjectClass"
        , "getTags"
        , "getUID"
        , "getUIDPostfix"
        , "init"
        , "setName"
        , "setTags"
        });
        // The first two pairs repeat, in order, the tags and descriptions given by the LogSource
        // annotations on the package declarations.
        tag2desc.put("zwave.da.adapter.api", "Z-Wave DA Adapter API");
        tag2desc.put("zwave.da.adapter.api.util", "Z-Wave DA Adapter API Utils");
        tag2desc.put("zwave.da.adapter.api.base", "Z-Wave DA Adapter API Base");
        class2tags.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClassPreFIMCompatible", new String[] {
        "ZWaveMetaDeviceClassPreFIMCompatible"
        , "getOperationMetaData"
        , "getOperationNames"
        , "getPropertyMetaData"
        , "getPropertyNames"
        , "getType"
        , "getUIDPostfix"
        });
        class2tags.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.utils.ZWaveHDMAdapterUtils", new String[] {
        "ZWaveHDMAdapterUtils"
        , "getCommandClassDeepSearch"
        , "getCommandClassSecurityPrioritySearch"
        });
        class2tags.put("com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass", new String[] {
        "ZWaveMetaDeviceClass"
        , "createIllegalArgumentException"
        , "createUnsupportedOperationException"
        , "createZWaveDeviceSpiException"
        , "createZWaveInsufficientInformationException"
        , "createZWaveUnsupportedDeviceException"
        , "dispose"
        , "doGetAfterSet"
        , "getAfterSet"
        , "getAttributes"
        , "getCommandClass"
        , "getItemMetadata"
        , "getMessageListenerChannels"
        , "getName"
        , "getObjectClass"
        , "getTags"
        , "getUID"
        , "getUIDPostfix"
        , "init"
        , "setName"
        , "setTags"
        });
    }	
}
