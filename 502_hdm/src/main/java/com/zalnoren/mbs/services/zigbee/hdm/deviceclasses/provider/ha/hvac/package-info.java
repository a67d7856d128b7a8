/**
 * Deprecates the whole package and declares the OSGi version that importers resolve against.
 */
@Deprecated
@Version("1.3.3")
package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.ha.hvac;

import org.osgi.annotation.versioning.Version;
