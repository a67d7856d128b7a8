/**
 * Declares the OSGi semantic version of the GATT service interface package.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.service;

import org.osgi.annotation.versioning.Version;
