/**
 * Assigns this package an OSGi semantic version for exporting its API to other bundles.
 */
@Version("1.1.5")
package com.zalnoren.mbs.services.zigbee.telegesis;

import org.osgi.annotation.versioning.Version;
