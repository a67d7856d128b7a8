/*
 * Creates the configuration objects without exposing their implementation classes: the service
 * that listens to FCS, and endpoint configurations built from a file name or a dictionary. An
 * endpoint configuration made here can be passed straight to createUmfconfig.
 */
package com.ge.dspnet.umf.config.api;

import com.ge.dspnet.umf.config.impl.EndpointConfigImpl;
import com.ge.dspnet.umf.config.impl.UmfconfigImpl;
import com.ge.dspnet.umf.core.api.CoreException;
import com.ge.dspnet.umf.core.api.IEndpointConfig;
import com.ge.dspnet.umf.core.api.IEntityFactory;

import java.util.Dictionary;

/**
 * Factory class to create UMF configuration instance.
 *
 */
public class UmfconfigFactory
{
   public static IUmfconfig createUmfconfig(IEntityFactory entityFactory, IEndpointConfig endpointConfig)
      throws CoreException
   {
      // The constructor throws CoreException if either argument is null.
      return new UmfconfigImpl(entityFactory, endpointConfig);
   }

   public static IEndpointConfig createEndpointConfig(String serviceId, String configFileName)
   {
      return new EndpointConfigImpl(serviceId, configFileName);
   }

   public static IEndpointConfig createEndpointConfig(String serviceId, Dictionary<?, ?> dictionary)
   {
      return new EndpointConfigImpl(serviceId, dictionary);
   }

}
