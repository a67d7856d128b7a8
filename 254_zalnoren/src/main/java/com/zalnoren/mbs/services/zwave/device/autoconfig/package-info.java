/**
 * Gives the autoconfig package an OSGi semantic version used when the package is exported.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.device.autoconfig;

import org.osgi.annotation.versioning.Version;
