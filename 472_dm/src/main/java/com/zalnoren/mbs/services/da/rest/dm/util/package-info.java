/**
 * Declares OSGi package version 1.0.0 for the REST resource factory utilities.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.da.rest.dm.util;

import org.osgi.annotation.versioning.Version;
