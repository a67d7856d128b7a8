/**
 * Declares the OSGi semantic version exported for this data package.
 */
@Version("1.4.0")
package com.zalnoren.mbs.services.onvif.data;

import org.osgi.annotation.versioning.Version;
