/**
 * Sets the OSGi package version that importers of the attribute constants resolve against.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.onvif.da.attributes;

import org.osgi.annotation.versioning.Version;
