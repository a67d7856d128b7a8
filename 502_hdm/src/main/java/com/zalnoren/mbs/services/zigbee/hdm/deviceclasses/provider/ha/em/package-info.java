/**
 * Marks this package deprecated and gives it an OSGi semantic version.
 */
@Deprecated
@Version("2.0.5")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha.em;

import org.osgi.annotation.versioning.Version;
