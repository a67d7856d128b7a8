/**
 * Registers this package for managed logging under the custom device configuration tag and
 * declares the package's exported version.
 */
@LogSource(tags = "zwave.device.configuration.custom", descriptions = "Z-Wave Custom Device Configurations")
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.config.cco_0086_0001_0016;

import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import org.osgi.annotation.versioning.Version;
