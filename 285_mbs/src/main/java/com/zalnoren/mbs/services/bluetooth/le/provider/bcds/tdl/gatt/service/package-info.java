/**
 * Marks the package of GATT service interfaces with OSGi package version 1.0.1.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.service;

import org.osgi.annotation.versioning.Version;
