/**
 * Deprecates the package and declares its OSGi semantic package version.
 */
@Deprecated
@Version("2.2.8")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.general;

import org.osgi.annotation.versioning.Version;
