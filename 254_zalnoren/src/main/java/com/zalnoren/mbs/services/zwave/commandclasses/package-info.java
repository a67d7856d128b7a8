/**
 * Registers Z-Wave log tags for this package and sets its OSGi package version.
 */
@LogSource(tags = {"zwave", "zwave.api", "zwave.cc"}, descriptions = {"Z-Wave", "Z-Wave API", "Z-Wave Command Classes"})
@Version("6.2.0")
package com.zalnoren.mbs.services.zwave.commandclasses;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.annotation.versioning.Version;
