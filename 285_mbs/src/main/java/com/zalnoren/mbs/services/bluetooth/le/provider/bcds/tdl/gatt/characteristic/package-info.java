/**
 * Marks the package of characteristic interfaces with OSGi package version 1.0.1.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.characteristic;

import org.osgi.annotation.versioning.Version;
