/**
 * Registers this package under two logging tags with readable descriptions and declares its
 * exported OSGi package version.
 */
@LogSource(tags = {"zwave.da.adapter.fim", "zwave.da.adapter.fim.type.util"}, descriptions = {"Z-Wave DA Adapter FIM",
        "Z-Wave DA Adapter FIM Type Utils"})
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.items.base;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.annotation.versioning.Version;
