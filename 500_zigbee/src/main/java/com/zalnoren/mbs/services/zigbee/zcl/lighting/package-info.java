/**
 * Sets the OSGi package version that consumers of the color and ballast constants resolve against.
 */
@Version("1.0.4")
package com.zalnoren.mbs.services.zigbee.zcl.lighting;

import org.osgi.annotation.versioning.Version;
