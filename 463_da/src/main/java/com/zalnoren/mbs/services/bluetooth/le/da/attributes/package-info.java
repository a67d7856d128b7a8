/**
 * Marks the attributes package at version 1.1.0 for OSGi semantic versioning.
 */
@Version("1.1.0")
package com.zalnoren.mbs.services.bluetooth.le.da.attributes;

import org.osgi.annotation.versioning.Version;
