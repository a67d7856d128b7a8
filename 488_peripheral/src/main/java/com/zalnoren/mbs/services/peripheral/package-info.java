/**
 * Declares the OSGi semantic version of this whole exported package.
 */
@Version("2.1.0")
package com.zalnoren.mbs.services.peripheral;

import org.osgi.annotation.versioning.Version;
