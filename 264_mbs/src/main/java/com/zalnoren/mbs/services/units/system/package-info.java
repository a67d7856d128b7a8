/**
 * Declares the OSGi semantic version of the unit systems package.
 */
@Version("1.4.0")
package com.zalnoren.mbs.services.units.system;

import org.osgi.annotation.versioning.Version;
