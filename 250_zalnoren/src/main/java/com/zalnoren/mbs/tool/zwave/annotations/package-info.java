/**
 * Assigns the annotations package OSGi semantic version 6.1.0 via the Version annotation from the
 * OSGi library.
 */
@Version("6.1.0")
package com.zalnoren.mbs.tool.zwave.annotations;

import org.osgi.annotation.versioning.Version;
