/**
 * Sets the OSGi package version that importing bundles resolve against.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.fim.rest.fm;

import org.osgi.annotation.versioning.Version;
