/**
 * Sets the OSGi semantic version exported for this PTZ package.
 */
@Version("2.0.1")
package com.zalnoren.mbs.services.onvif.da.items.ptz;

import org.osgi.annotation.versioning.Version;
