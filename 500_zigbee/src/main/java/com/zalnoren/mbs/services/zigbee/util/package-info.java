/**
 * Assigns the ZigBee utility package its OSGi semantic version, 1.4.0, for package-level
 * versioning.
 */
@Version("1.4.0")
package com.zalnoren.mbs.services.zigbee.util;

import org.osgi.annotation.versioning.Version;
