package com.ge.dspnet.umf.config.api;

import com.ge.dspnet.umf.core.api.IEndpointConfig;

import java.util.Properties;

/**
 * Interface to be implemented by event listeners interested in configuration changes which is listened by
 * <code>IUmfconfig</code> instance.
 *
 */
public interface IUmfconfigChangeListener
{
   /**
    * Property key of error message in FCS service error message.
    */
   public static final String PROPKEY_ERROR_MESSAGE = "fcs.errorMessage";

   /**
    * Gets called when endpoint configuration changes.
    * 
    * @param endpointConfig New endpoint configuration.
    * @param bReRegisterNeeded If re-registration is needed.
    * @see IEndpointConfig
    */
   public void endpointConfigurationUpdated(IEndpointConfig endpointConfig, boolean bReRegisterNeeded);

   /**
    * Gets called when FCS sends configuration files (service configurations) by CREATE operation.
    * 
    * @param fileName Configuration file name.
    * @param fileContent Configuration content.
    */
   public void configurationCreated(String fileName, byte[] fileContent);

   /**
    * Gets called when FCS sends configuration files (service configurations) by UPDATE operation.
    * 
    * @param fileName Configuration file name.
    * @param fileContent Configuration content.
    */
   public void configurationUpdated(String fileName, byte[] fileContent);

   /**
    * Gets called when FCS sends configuration files (service configurations) by DELETE operation.
    * 
    * @param fileName Configuration file name.
    * @param fileContent Content of the configuration before the file is deleted.
    */
   public void configurationDeleted(String fileName, byte[] fileContent);

   /**
    * Gets called when an error message is received from FCS.
    * 
    * @param errorProps Error properties. This includes <code>PROPKEY_ERROR_MESSAGE</code> key which contains an
    *           error message returned by FCS.
    */
   public void errorOccured(Properties errorProps);
}
