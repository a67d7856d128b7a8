/**
 * Deprecates the package and declares its OSGi semantic package version.
 */
@Deprecated
@Version("2.0.0")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha;

import org.osgi.annotation.versioning.Version;
