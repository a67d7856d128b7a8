/**
 * Declares the OSGi semantic version under which this utility package is exported.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.util;

import org.osgi.annotation.versioning.Version;
