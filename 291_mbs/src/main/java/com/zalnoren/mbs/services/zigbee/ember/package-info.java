/**
 * Gives this package an OSGi semantic version, which other bundles match when importing it.
 */
@Version("2.2.0")
package com.zalnoren.mbs.services.zigbee.ember;

import org.osgi.annotation.versioning.Version;
