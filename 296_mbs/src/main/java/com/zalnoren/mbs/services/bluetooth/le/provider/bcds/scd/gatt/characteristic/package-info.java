/**
 * Marks the characteristic interfaces package with OSGi semantic version 1.0.1.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.characteristic;

import org.osgi.annotation.versioning.Version;
