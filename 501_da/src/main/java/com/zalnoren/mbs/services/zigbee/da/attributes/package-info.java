/**
 * Declares the OSGi package version that importers of these attribute constants resolve against.
 */
@Version("1.0.3")
package com.zalnoren.mbs.services.zigbee.da.attributes;

import org.osgi.annotation.versioning.Version;
