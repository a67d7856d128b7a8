/*
 * Starts the Metatype Loader by first registering itself as a MetaDataPlugin for four metadata
 * types, then creating and initializing a MetatypeConfigurationLoader, timing each step with
 * BenchmarkUtil. Stop undoes the registration, stops the loader and closes the benchmark.
 */
package com.zalnoren.mbs.impl.services.metatype.loader;

import com.zalnoren.mbs.services.metatype.MetaDataPlugin;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Activator of the Metatype Loader. Registers it as a <code>MetaDataPlugin</code> for the
 * Config, FactoryConfig, ExternalConfig and ExternalFactoryConfig metadata types and starts
 * the <code>MetatypeConfigurationLoader</code>.
 */
public class MetatypeLoaderActivator implements BundleActivator, MetaDataPlugin {

  /**
   * Published under the "MetaData" property of the plugin's service registration.
   */
  private static final String[] METADATA_TYPES = {"Config", "FactoryConfig", "ExternalConfig", "ExternalFactoryConfig"};
  private ServiceRegistration<?> mdpReg;
  private MetatypeConfigurationLoader mcl;
  private BenchmarkUtil benchmark;

  /**
   * Each benchmark begin is paired with an end in a finally block, so timings close even if
   * registration or loader init throws. Registration comes first, so mdpReg may already be set
   * when init fails.
   */
  public void start(BundleContext context) throws Exception {
    benchmark = new BenchmarkUtil(context, "metatype.loader");
    try {
      benchmark.begin("Activator.start");
      try {
        //register service
        benchmark.begin("Activator.register.plugin");
        Hashtable<String, Object> ht = new Hashtable<String, Object>(1,1.0f);
        ht.put("MetaData", METADATA_TYPES);
        mdpReg = context.registerService(MetaDataPlugin.class.getName(), this, ht);
      } finally {
        benchmark.end("Activator.register.plugin");
      }
      try {
        //start loader
        benchmark.begin("Activator.loader.init");
        mcl = new MetatypeConfigurationLoader();
        mcl.init(context);
      } finally {
        benchmark.end("Activator.loader.init");
      }
    } finally {
      benchmark.end("Activator.start");
    }
  }

  /**
   * Each field is nulled after it is released, so a second stop call does nothing.
   */
  public void stop(BundleContext context) throws Exception {
    if (mdpReg != null) {
    mdpReg.unregister();
    mdpReg = null;
    }
    if(mcl != null) {
      mcl.stop();
      mcl = null;
    }
    if(benchmark != null) {
      benchmark.close();
      benchmark = null;
    }
  }

  /**
   * Reports every type as processed, whatever the argument.
   */
  public boolean processed(String type) {
    return true;
  }
}
