/**
 * Declares the logger package's semantic version using the OSGi versioning annotation.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.util.logger;

import org.osgi.annotation.versioning.Version;
