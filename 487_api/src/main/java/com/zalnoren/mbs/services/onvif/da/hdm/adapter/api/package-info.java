/**
 * Gives the ONVIF adapter SPI package its OSGi semantic version.
 */
@Version("1.2.0")
package com.zalnoren.mbs.services.onvif.da.hdm.adapter.api;

import org.osgi.annotation.versioning.Version;
