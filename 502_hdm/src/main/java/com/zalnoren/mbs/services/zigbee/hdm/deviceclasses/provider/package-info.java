/**
 * Gives the device class provider interfaces and constants the OSGi package version 2.3.3.
 */
@Version("2.3.3")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider;

import org.osgi.annotation.versioning.Version;
