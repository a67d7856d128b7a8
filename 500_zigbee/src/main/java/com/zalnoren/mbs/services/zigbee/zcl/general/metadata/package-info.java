/**
 * Gives the OSGi package version for the interfaces holding cluster, attribute and command ID
 * constants.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.zigbee.zcl.general.metadata;

import org.osgi.annotation.versioning.Version;
