/**
 * Marks the items package at version 1.1.0 for OSGi semantic versioning.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.bluetooth.le.da.items;

import org.osgi.annotation.versioning.Version;
