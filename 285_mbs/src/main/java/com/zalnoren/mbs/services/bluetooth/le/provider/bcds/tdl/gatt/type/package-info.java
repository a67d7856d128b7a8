/**
 * This package provides classes for manipulation with the TDL Trusted
 * Environmental Sensor GATT profile characteristics.
 * 
 */
@Version("1.0.1")
package com.zalnoren.mbs.services.bluetooth.le.provider.bcds.tdl.gatt.type;

import org.osgi.annotation.versioning.Version;
