/**
 * Assigns the OTA upgrade controller package its OSGi semantic version, 1.1.1, for package-level
 * versioning.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.zigbee.zcl.app.controller;

import org.osgi.annotation.versioning.Version;
