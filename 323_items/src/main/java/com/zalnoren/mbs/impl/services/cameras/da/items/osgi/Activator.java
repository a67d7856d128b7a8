/*
 * Bundle lifecycle hook: start builds a CameraFIMProvider, which begins tracking CamerasManager,
 * and registers it as the CameraDCProvider service; stop undoes both.
 */
package com.zalnoren.mbs.impl.services.cameras.da.items.osgi;

import com.zalnoren.mbs.services.cameras.hdm.deviceclasses.CameraDCProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

  /**
   * Static, so it is shared across Activator instances; stop clears it, so a repeated stop does
   * nothing.
   */
  private static ServiceRegistration<CameraDCProvider> spiProviderServiceRegistration;

  private CameraFIMProvider cameraConfiguration;

  BundleContext bc;

  public static final Logger LOG = LoggerFactory.getLogger(Activator.class);

  @Override
  public void start(BundleContext context) throws Exception {
    this.bc = context;
    cameraConfiguration = new CameraFIMProvider(bc);

    spiProviderServiceRegistration =
        context.registerService(CameraDCProvider.class, cameraConfiguration, null);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // Unregistering before close keeps the provider from being handed out after its tracker has
    // stopped.
    if (spiProviderServiceRegistration != null) {
      spiProviderServiceRegistration.unregister();
      spiProviderServiceRegistration = null;
    }

    if (cameraConfiguration != null) {
      cameraConfiguration.close();
      cameraConfiguration = null;
    }
  }

}
