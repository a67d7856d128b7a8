/**
 * Assigns the OSGi semantic version under which this data package is exported.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.fim.spi.data;

import org.osgi.annotation.versioning.Version;
