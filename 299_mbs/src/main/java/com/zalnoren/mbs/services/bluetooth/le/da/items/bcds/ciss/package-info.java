/**
 * Declares the package's exported API version for OSGi semantic versioning.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.ciss;

import org.osgi.annotation.versioning.Version;
