/**
 * Sets the OSGi semantic version carried by the REST util package.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.rest.util;

import org.osgi.annotation.versioning.Version;
