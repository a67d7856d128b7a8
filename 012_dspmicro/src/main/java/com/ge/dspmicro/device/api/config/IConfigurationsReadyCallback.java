package com.ge.dspmicro.device.api.config;

/**
 * A callback which Applications can implement to get a notification that the 
 * initial set of configuration files (folders) have all have been procesed.
 */
public interface IConfigurationsReadyCallback
{

    /**
     * Called when Technician send the configuration set,
     * initial extraction and processing has finished, 
     * listeniners can start processing them
     *
     * @param folderNames The folder names whose configurations are ready
     * @throws ConfigurationReadyCallbackException if there is an error 
     * in applying the configurations
     */
    public void configurationsReady(String[] folderNames) throws ConfigurationReadyCallbackException;
}
