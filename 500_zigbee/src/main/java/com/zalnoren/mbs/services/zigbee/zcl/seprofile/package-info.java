/**
 * Sets the OSGi export version of the package holding these constant interfaces.
 */
@Version("1.0.4")
package com.zalnoren.mbs.services.zigbee.zcl.seprofile;

import org.osgi.annotation.versioning.Version;
