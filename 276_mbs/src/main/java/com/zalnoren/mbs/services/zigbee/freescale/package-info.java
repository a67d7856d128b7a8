/**
 * Exports the package at version 2.0.1 for OSGi semantic versioning.
 */
@Version("2.0.1")
package com.zalnoren.mbs.services.zigbee.freescale;

import org.osgi.annotation.versioning.Version;
