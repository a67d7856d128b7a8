/**
 * Marks the simulator package with its OSGi semantic export version.
 */
@Version("1.1.1")
package com.zalnoren.mbs.services.hdm.deviceclasses.simulator;

import org.osgi.annotation.versioning.Version;
