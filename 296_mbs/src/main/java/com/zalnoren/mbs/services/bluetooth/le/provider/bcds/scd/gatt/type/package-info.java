/**
 * Versions this package of characteristic types as 1.0.1 for OSGi.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.scd.gatt.type;

import org.osgi.annotation.versioning.Version;
