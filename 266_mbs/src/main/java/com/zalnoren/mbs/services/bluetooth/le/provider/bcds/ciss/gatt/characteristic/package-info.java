/**
 * Sets the OSGi semantic version of the characteristic interfaces package to 1.0.1.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.characteristic;

import org.osgi.annotation.versioning.Version;
