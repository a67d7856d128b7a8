/*
 * Holds the OSGi bundle context between start and stop in a static field and reads configuration
 * properties through it, as strings, booleans or integers, by passing that context, the key and
 * any default to PropertyUtils. The property getters therefore rely on start having run before
 * them, and after stop they pass a null context.
 */
package com.zalnoren.mbs.impl.services.zwave.config;

import com.zalnoren.mbs.services.zwave.util.SystemPropertiesAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;
import com.zalnoren.util.common.PropertyUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

@LogSource
public class Activator
  implements BundleActivator, SystemPropertiesAccess
{

  private static final ManagedLoggerV2 logger = new ManagedLoggerV2(Activator.class);
  
  /**
   * Static, so every instance reads the context set by whichever instance the framework started.
   */
  private static BundleContext context;

  @Override
  public void start(BundleContext bc) {
    int ____method_id = 4;
    context = bc;
  }

  @Override
  public void stop(BundleContext bc) throws Exception {
    int ____method_id = 5;
    logger.info("Stopping ZWave Configuration Custom Bundle...");
    context = null;
  }

  @Override
  public String getPropertyAsString(String key, String defaultValue) {
    int ____method_id = 3;
    return PropertyUtils.getProperty(context, key, defaultValue);
  }

  @Override
  public boolean getPropertyAsBoolean(String key) {
    int ____method_id = 1;
    return PropertyUtils.getBoolean(context, key);
  }

  @Override
  public int getPropertyAsInt(String key, int defaultValue) {
    int ____method_id = 2;
    return PropertyUtils.getInteger(context, key, defaultValue);
  }

}
