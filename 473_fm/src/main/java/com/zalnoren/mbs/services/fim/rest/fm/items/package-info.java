/**
 * Sets the OSGi package version that importing bundles resolve against.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.fim.rest.fm.items;

import org.osgi.annotation.versioning.Version;
