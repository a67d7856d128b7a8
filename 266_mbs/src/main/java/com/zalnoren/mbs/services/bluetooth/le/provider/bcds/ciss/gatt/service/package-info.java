/**
 * Gives the gatt service package its OSGi semantic package version.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.ciss.gatt.service;

import org.osgi.annotation.versioning.Version;
