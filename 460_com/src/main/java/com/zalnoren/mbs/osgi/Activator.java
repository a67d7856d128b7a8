package com.zalnoren.mbs.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator that keeps the bundle's <code>BundleContext</code> in a
 * static field while the bundle is active.
 */
public class Activator implements BundleActivator {
  
  /**
   * The bundle's <code>BundleContext</code>, or <code>null</code> when stopped.
   */
  public static BundleContext bundleContext;
  
  /**
   * The static field is set only between start and stop, so readers must allow for null.
   */
  public void start(BundleContext bc) throws Exception {
    bundleContext = bc;
  }

  public void stop(BundleContext bc) throws Exception {
    bundleContext = null;
  }
}
