package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses;

import com.zalnoren.mbs.services.hdm.Actuator;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.zigbee.da.items.ReportingConfiguration;

import org.osgi.annotation.versioning.ProviderType;

/**
 *
 * @deprecated
 */
@Deprecated
@ProviderType
public interface ReportingControl extends Actuator {

    /**
     * Operation name for getting the reporting configuration
     * ({@link ReportingConfiguration})
     */
    public static final String OPERATION_GET_REPORTING_CONFIGURATION = "getReportingConfiguration";

    /**
     * Operation name for setting the reporting configuration
     * ({@link ReportingConfiguration})
     */
    public static final String OPERATION_SET_REPORTING_CONFIGURATION = "setReportingConfiguration";

    /**
     * Gets the reporting configuration for a specified endpoint/attribute
     *
     * @param endpoint Endpoint where the configuration should be read from
     * @param attributeID Attribute ID where the configuration is used
     * @return Reporting configuration.
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    ReportingConfiguration getReportingConfiguration(int endpoint, int attributeID)
            throws HomeDeviceException;

    /**
     * Sets the reporting configuration for a specified endpoint/attribute
     *
     * @param endpoint Endpoint where the configuration should be written to
     * @param attributeID Attribute ID where the configuration is used
     * @param config Reporting configuration
     * @throws HomeDeviceException if the invocation is unsuccessful
     */
    void setReportingConfiguration(int endpoint, int attributeID,
                                   ReportingConfiguration config) throws HomeDeviceException;
}
