package com.ge.dspnet.umf.config.api;

import com.ge.dspnet.umf.core.api.IEndpointConfig;

/**
 * Creates and provides access to UMFConfig.
 *
 */
public interface IUmfconfig
{
   /**
    * PID of the configuration service.
    */
   public static final String SERVICE_PID = "com.ge.dspnet.umf.endpoint";

   /**
    * Starts listening the configuration from FCS.
    */
   public void start();

   /**
    * Stops listening the configuration from FCS.
    */
   public void stop();

   /**
    * Gets the endpoint info.
    *
    */
   public IEndpointConfig getEndpointConfig();

   /**
    * Adds config change listener.
    * 
    * @param callback Callback handler.
    */
   public void addConfigChangeListener(IUmfconfigChangeListener callback);

   /**
    * Removes config change listener.
    * 
    * @param callback Callback handler.
    */
   public void removeConfigChangeListener(IUmfconfigChangeListener callback);
}
