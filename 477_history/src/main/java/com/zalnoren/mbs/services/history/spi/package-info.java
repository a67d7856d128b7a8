/**
 * Assigns OSGi semantic version 1.1.1 to the history service provider interface package.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.history.spi;

import org.osgi.annotation.versioning.Version;
