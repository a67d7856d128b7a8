/**
 * Versions the package at 6.1.0 for OSGi and tags its logs as custom device configuration.
 */
@LogSource(tags = "zwave.device.configuration.custom", descriptions = "Z-Wave Custom Device Configurations")
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.config.cco_0060_0006_0001;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.annotation.versioning.Version;
