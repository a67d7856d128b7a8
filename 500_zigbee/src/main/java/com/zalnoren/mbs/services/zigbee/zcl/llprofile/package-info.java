/**
 * Sets the OSGi export version that importers of this constants package see.
 */
@Version("1.0.4")
package com.zalnoren.mbs.services.zigbee.zcl.llprofile;

import org.osgi.annotation.versioning.Version;
