/**
 * Sets the package's OSGi semantic version for bundle imports and exports.
 */
@Version("3.0.0")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import org.osgi.annotation.versioning.Version;
