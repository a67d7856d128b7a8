/**
 * Gives this package an OSGi semantic version for bundles that import its exported API.
 */
@Version("2.0.1")
package com.zalnoren.mbs.services.peripheral.os;

import org.osgi.annotation.versioning.Version;
