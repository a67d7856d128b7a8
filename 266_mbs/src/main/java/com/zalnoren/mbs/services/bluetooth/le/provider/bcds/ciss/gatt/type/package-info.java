/**
 * Gives the package an OSGi semantic version that bundles importing it resolve against.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.type;

import org.osgi.annotation.versioning.Version;
