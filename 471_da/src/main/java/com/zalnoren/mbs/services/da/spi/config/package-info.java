/**
 * Declares the OSGi semantic version of the exported spi.config package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.da.spi.config;

import org.osgi.annotation.versioning.Version;
