/**
 * Gives the whole package version 1.0.0 under OSGi semantic versioning.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.scd;

import org.osgi.annotation.versioning.Version;
