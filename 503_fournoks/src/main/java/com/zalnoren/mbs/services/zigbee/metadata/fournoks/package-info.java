/**
 * Declares the OSGi semantic version 1.0.1 for the exported package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.zigbee.metadata.fournoks;

import org.osgi.annotation.versioning.Version;
