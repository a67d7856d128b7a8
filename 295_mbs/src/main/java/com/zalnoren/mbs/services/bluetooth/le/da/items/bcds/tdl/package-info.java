/**
 * Marks this package as version 1.0.0 for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.zalnoren.mbs.services.bluetooth.le.da.items.bcds.tdl;

import org.osgi.annotation.versioning.Version;
