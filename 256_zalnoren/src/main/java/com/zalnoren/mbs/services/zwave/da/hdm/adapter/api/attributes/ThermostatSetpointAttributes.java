package com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.attributes;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The {@code ThermostatSetpointAttributes} hold the attribute names of the Thermostat Setpoint device class.
 */
@ProviderType
public interface ThermostatSetpointAttributes {

	/** The namespace used to distinguish the Thermostat Setpoint attributes */
    static final String NAMESPACE = "zwave.thermostat.setpoint."; //$NON-NLS-1$

    /**
     * The name of the Thermostat Setpoint type attribute.
     */
    static final String ATTRIBUTE_TYPE = NAMESPACE + "type"; //$NON-NLS-1$
}
