/**
 * Registers the package's two log tags with their matching descriptions and declares package
 * version 6.1.0 through the OSGi versioning annotation.
 */
@LogSource(tags = {"zwave.da.adapter.fim", "zwave.da.adapter.fim.type.util"}, descriptions = {"Z-Wave DA Adapter FIM",
        "Z-Wave DA Adapter FIM Type Utils"})
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.items.type.utils;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.annotation.versioning.Version;
