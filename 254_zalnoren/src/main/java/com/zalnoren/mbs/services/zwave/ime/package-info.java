/**
 * Gives the ime package an OSGi semantic version used when the package is exported.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.ime;

import org.osgi.annotation.versioning.Version;
