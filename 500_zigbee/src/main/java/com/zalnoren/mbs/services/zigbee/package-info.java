/**
 * Sets the OSGi semantic version that applies to this package's API.
 */
@Version("4.0.0")
package com.zalnoren.mbs.services.zigbee;

import org.osgi.annotation.versioning.Version;
