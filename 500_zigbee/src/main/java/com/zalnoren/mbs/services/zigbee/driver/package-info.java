/**
 * Declares the exported package version used by OSGi semantic versioning.
 */
@Version("4.0.0")
package com.zalnoren.mbs.services.zigbee.driver;

import org.osgi.annotation.versioning.Version;
