/**
 * Gives the adapter API package OSGi semantic version 2.0.0, set independently of the annotations
 * subpackage.
 */
@Version("2.0.0")
package com.zalnoren.mbs.services.bluetooth.le.da.hdm.adapter.api;

import org.osgi.annotation.versioning.Version;
