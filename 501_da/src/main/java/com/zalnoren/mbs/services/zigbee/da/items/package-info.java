/**
 * Sets the OSGi semantic version that this package is exported with.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.zigbee.da.items;

import org.osgi.annotation.versioning.Version;
