/**
 * Declares the OSGi semantic version that consumers see for this package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.rest.util.convert;

import org.osgi.annotation.versioning.Version;
