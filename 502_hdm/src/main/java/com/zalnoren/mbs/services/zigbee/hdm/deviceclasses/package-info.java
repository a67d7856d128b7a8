/**
 * Marks the device classes package deprecated and sets its OSGi version to 3.1.5.
 */
@Deprecated
@Version("3.1.5")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import org.osgi.annotation.versioning.Version;
