/*
 * Holds the state of one configure operation on a device: the device, any configuration that
 * failed before, the configuration being applied, and several one-way flags set as the work
 * proceeds. Callers fill it through setters and read it back. Only three values are derived:
 * wasFailed comes from whether a failed configuration was given, and setConfiguration copies out
 * the info and the partial-applied flag. The result code starts from wasFailed and can be replaced
 * at any time with setConfiguredResult.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config;

import com.zalnoren.mbs.impl.services.da.daapi.config.data.DeviceConfigurationImpl;
import com.zalnoren.mbs.impl.services.da.daapi.devices.DeviceImpl;
import com.zalnoren.mbs.services.da.config.ConfigurationInfo;
import com.zalnoren.mbs.services.da.config.DeviceConfiguration;

import java.util.ArrayList;

public class OperationConfigure {
    // possible values of the configured result
    public static final int CONFIGURED_RESULT_SUCCESSFUL           = 1;
    public static final int CONFIGURED_RESULT_NO_CONFIGURATION     = 2;
    public static final int CONFIGURED_RESULT_NOT_VALID            = 3;
    public static final int CONFIGURED_RESULT_NOT_APPLIED          = 4;
    
    private DeviceImpl               device;

    /**
     * Null when the operation does not follow a failed attempt; wasFailed and the starting result
     * code both test this.
     */
    private DeviceConfigurationImpl  failedConfiguration;

    private ConfigurationInfo        oldConfigurationInfo;

    private boolean                  hasToConfigure;
    private boolean                  hasToTerminate;

    private ArrayList<DeviceConfiguration> sortedDeviceConfigurations;

    private DeviceConfigurationImpl  configuration;
    private ConfigurationInfo        configurationInfo;
    /**
     * Left false by the constructor; it takes a value only in setConfiguration.
     */
    private boolean                  isPartialApplied;

    /**
     * Starts true and can only be cleared, while hasSpiCalls starts false and can only be set, so
     * neither flag is ever reset on one object.
     */
    private boolean                  hasSpiReference;
    private boolean                  hasSpiCalls;

    private int                      configuredResult;
 
    public OperationConfigure( DeviceImpl device, DeviceConfigurationImpl failedConfiguration )
    {
        this.device = device;
        this.failedConfiguration = failedConfiguration;
        
        hasToConfigure = false;
        hasToTerminate = false;
        configurationInfo = null;

        configuration = null;
        
        hasSpiReference = true;
        hasSpiCalls = false;

        // Must follow the assignment of failedConfiguration, since wasFailed reads it: a non-null
        // failed configuration gives CONFIGURED_RESULT_NOT_APPLIED (4), null gives
        // CONFIGURED_RESULT_NO_CONFIGURATION (2).
        configuredResult = wasFailed() ? CONFIGURED_RESULT_NOT_APPLIED : CONFIGURED_RESULT_NO_CONFIGURATION;
    }

    /*
     * common getters
     */
    public DeviceImpl getDevice()
    {
        return device;
    }
    
    public DeviceConfigurationImpl getFailedConfiguration()
    {
        return failedConfiguration;
    }
    
    public boolean wasFailed()
    {
        return failedConfiguration != null;
    }

    public ConfigurationInfo getOldConfigurationInfo()
    {
        return oldConfigurationInfo;
    }

    public void setOldConfigurationInfo( ConfigurationInfo oldConfigurationInfo )
    {
        this.oldConfigurationInfo = oldConfigurationInfo;
    }
    
    public boolean hasToConfigure()
    {
        return hasToConfigure;
    }
    
    public void setToConfigure()
    {
        hasToConfigure = true;
    }
    
    public boolean hasToTerminate()
    {
        return hasToTerminate;
    }
    
    public void setToTerminate()
    {
        hasToTerminate = true;
    }

    public ArrayList<DeviceConfiguration> getSortedDeviceConfigurations()
    {
        return sortedDeviceConfigurations;
    }

    public void setSortedDeviceConfigurations( ArrayList<DeviceConfiguration> sortedDeviceConfigurations )
    {
        // Stores the caller's list itself, so later changes to that list show through the getter.
        this.sortedDeviceConfigurations = sortedDeviceConfigurations;
    }

    public DeviceConfigurationImpl getConfiguration()
    {
        return configuration;
    }

    public ConfigurationInfo getConfigurationInfo()
    {
        return configurationInfo;
    }
    
    public boolean isPartialApplied()
    {
        return isPartialApplied;
    }
    
    public void setConfiguration( DeviceConfigurationImpl configuration )
    {
        this.configuration = configuration;
        // The argument and its retry object must be non-null, since both are dereferenced; a null
        // throws NullPointerException after the configuration field has already been replaced.
        this.configurationInfo = configuration.getConfigurationInfo();
        // Copies the retry object's shouldResume answer at this moment into a boolean, so the flag
        // does not follow later changes to the retry.
        this.isPartialApplied = configuration.getConfigurationRetry().shouldResume();
    }
        
    public boolean hasSpiReference()
    {
        return hasSpiReference;
    }
    
    public void setNoSpiReference()
    {
        hasSpiReference = false;
    }
    
    public boolean hasSpiCalls()
    {
        return hasSpiCalls;
    }
    
    public void setSpiCalls()
    {
        hasSpiCalls = true;
    }
    
    public int getConfiguredResult()
    {
        return configuredResult;
    }
    
    public void setConfiguredResult( int configuredResult )
    {
        this.configuredResult = configuredResult;
    }
}
