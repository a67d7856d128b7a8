/**
 * Marks this package's exported API version for OSGi semantic versioning.
 */
@Version("2.0.1")
package com.zalnoren.mbs.services.zigbee.ti;

import org.osgi.annotation.versioning.Version;
