/**
 * Sets the OSGi export version that importers of this constants package see.
 */
@Version("1.0.3")
package com.zalnoren.mbs.services.zigbee.zcl.sensing;

import org.osgi.annotation.versioning.Version;
