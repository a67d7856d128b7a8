/**
 * Assigns the OSGi semantic version 2.0.0 to this exported package.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.fim;

import org.osgi.annotation.versioning.Version;
