package com.zalnoren.mbs.services.hdm;

/**
 * Deprecated marker for device classes that report readings, beside {@link Actuator}; it has no
 * members, and the device layer refuses it as a device class to look up.
 */
@Deprecated
public interface Sensor {
}
