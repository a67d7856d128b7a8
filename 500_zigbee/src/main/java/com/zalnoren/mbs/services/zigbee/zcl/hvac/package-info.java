/**
 * Sets the OSGi package version for the thermostat, fan, pump and humidity cluster constants.
 */
@Version("1.0.4")
package com.zalnoren.mbs.services.zigbee.zcl.hvac;

import org.osgi.annotation.versioning.Version;
