/**
 * Declares the OSGi package version 1.0.1 for these item interfaces.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.units.web.items;

import org.osgi.annotation.versioning.Version;
