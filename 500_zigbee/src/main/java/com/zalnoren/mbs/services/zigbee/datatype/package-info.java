/**
 * Declares the OSGi semantic version of the datatype package for exports.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.zigbee.datatype;

import org.osgi.annotation.versioning.Version;
