/**
 * Sets the OSGi export version of this package for semantic versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.util.providers;

import org.osgi.annotation.versioning.Version;
