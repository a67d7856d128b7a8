/*
 * Bundle activator that creates the Log and BenchmarkUtil, keeps them in static fields for the
 * rest of the bundle, and opens a RemoteServiceManager tracker. stop closes the tracker first,
 * then the benchmark utility, then the log.
 */
package com.zalnoren.mbs.impl.services.fim.jsonrpc;

import com.zalnoren.util.benchmark.BenchmarkUtil;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {
  private static Log log;
  private static BenchmarkUtil bench;

  private ServiceTracker remoteManager;

  public void start(BundleContext bc) throws Exception {
    log = new Log(bc);
    bench = new BenchmarkUtil(bc);
    remoteManager = new RemoteServiceManager(bc);
    remoteManager.open();
  }

  public void stop(BundleContext bc) throws Exception {
    if (remoteManager != null) {
      remoteManager.close();
      remoteManager = null;
    }
    if (bench != null) {
      bench.close();
      bench = null;
    }
    log.close();
  }

  public static Log getLog() {
    return log;
  }

  public static BenchmarkUtil getBenchUtil() {
    // Reads the static field once into a local, so a concurrent stop that clears it cannot null
    // the value between the check and the return. Disabled benchmarking yields null.
    BenchmarkUtil aBench = bench;
    if (aBench != null && aBench.isEnabled()) {
      return aBench;
    }
    return null;
  }
}
