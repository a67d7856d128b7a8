/**
 * Sets the OSGi package version 1.0.2 for the adapter package.
 */
@Version("1.0.2")
package com.zalnoren.mbs.services.zigbee.hdm.adapter;

import org.osgi.annotation.versioning.Version;
