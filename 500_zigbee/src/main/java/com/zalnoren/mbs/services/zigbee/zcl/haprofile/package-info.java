/**
 * Sets the OSGi package version that bundles importing these window covering constants resolve
 * against.
 */
@Version("1.0.4")
package com.zalnoren.mbs.services.zigbee.zcl.haprofile;

import org.osgi.annotation.versioning.Version;
