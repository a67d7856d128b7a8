/**
 * Gives the package an OSGi semantic version that importing bundles resolve against.
 */
@Version("2.1.0")
package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.Version;
