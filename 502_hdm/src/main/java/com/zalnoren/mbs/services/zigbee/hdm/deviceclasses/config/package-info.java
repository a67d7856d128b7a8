/**
 * Gives the device class reporting configuration interfaces the OSGi package version 1.1.0.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config;

import org.osgi.annotation.versioning.Version;
