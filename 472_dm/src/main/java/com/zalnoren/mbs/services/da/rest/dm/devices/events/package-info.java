/**
 * Declares OSGi package version 1.0.1 for the device remote event topic constants.
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.da.rest.dm.devices.events;

import org.osgi.annotation.versioning.Version;
