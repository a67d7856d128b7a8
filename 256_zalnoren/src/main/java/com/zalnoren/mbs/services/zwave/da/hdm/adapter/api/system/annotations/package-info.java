/**
 * Versions the annotations package at 6.1.0 and registers two log tags, each paired by position
 * with its description.
 */
@LogSource(tags = {"zwave.da.adapter.api", "zwave.da.adapter.api.util"}, descriptions = {"Z-Wave DA Adapter API",
        "Z-Wave DA Adapter API Utils"})
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.annotations;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.annotation.versioning.Version;
