/**
 * Sets the OSGi semantic version of the CISS helper package to 1.0.0.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.helper;

import org.osgi.annotation.versioning.Version;
