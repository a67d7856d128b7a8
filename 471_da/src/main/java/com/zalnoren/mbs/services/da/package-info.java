/**
 * Sets the package's OSGi semantic version, which importing bundles match against.
 */
@Version("1.1.2")
package com.zalnoren.mbs.services.da;

import org.osgi.annotation.versioning.Version;
