/**
 * Declares the OSGi semantic version of the exported config package.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.da.config;

import org.osgi.annotation.versioning.Version;
