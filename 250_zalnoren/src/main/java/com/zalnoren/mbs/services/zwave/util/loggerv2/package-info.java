/**
 * Gives this logging package OSGi semantic version 6.1.0 through the versioning annotation.
 */
@Version("6.1.0")
package com.zalnoren.mbs.services.zwave.util.loggerv2;

import org.osgi.annotation.versioning.Version;
