/*
 * Registers one SpecificInfoImpl as the OSGi SpecificInfoProvider service when the bundle starts
 * and unregisters it on stop. The bundle context is kept in a static field so package code can
 * reach it in between.
 */
package com.zalnoren.mbs.impl.services.peripheral.spi.specific;

import com.zalnoren.mbs.services.peripheral.spi.SpecificInfoProvider;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

  private static BundleContext context;
  
  private SpecificInfoProvider specInfoSvc;
  private ServiceRegistration reg;

  static BundleContext getContext() {
    return context;
  }

  public void start(BundleContext bundleContext) {    
    context = bundleContext;
    
    specInfoSvc = new SpecificInfoImpl(); 
    reg = context.registerService(SpecificInfoProvider.class.getName(), specInfoSvc, null);
  }

  public void stop(BundleContext bundleContext) {
    // Skips unregistering when start never registered the service. Nulling reg afterwards means a
    // repeated stop does not unregister twice.
    if (reg != null) {
      specInfoSvc = null;
      reg.unregister();
      reg = null;
    }

    context = null;
  }

}
