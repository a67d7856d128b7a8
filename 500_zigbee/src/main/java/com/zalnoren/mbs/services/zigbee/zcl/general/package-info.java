/**
 * Sets the OSGi export version of the package holding the ZCL frame and frame control types.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.zigbee.zcl.general;

import org.osgi.annotation.versioning.Version;
