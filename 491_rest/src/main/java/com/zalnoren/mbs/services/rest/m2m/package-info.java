/**
 * Declares the OSGi semantic version exported for the m2m package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.m2m;

import org.osgi.annotation.versioning.Version;
