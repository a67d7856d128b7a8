/**
 * Sets the OSGi export version that importers of this constants package see.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.zigbee.zcl.measurement;

import org.osgi.annotation.versioning.Version;
