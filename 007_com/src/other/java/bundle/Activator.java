/*
 * Starts three activators within one bundle, in a fixed order: the metatype loader, the core
 * metatype Activator, and the compatibility activator. Each start is timed through a shared
 * benchmark. An activator is added to the list only after its start returns, so stop reaches just
 * those that started. A failing start propagates and leaves the later activators unstarted.
 */
package bundle;

import com.zalnoren.mbs.impl.services.metatype.loader.MetatypeLoaderActivator;
import com.zalnoren.util.benchmark.BenchmarkUtil;

import java.util.ArrayList;
import java.util.List;

import org.welnetra.impl.services.metatype.MetatypeCompatibilityActivator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

@SuppressWarnings("resource")
public class Activator implements BundleActivator {

  /**
   * Holds only successfully started activators, in start order.
   */
  private final List<BundleActivator> activators = new ArrayList<BundleActivator>();
  private static BenchmarkUtil benchmark;
  
  public void start(BundleContext context) throws Exception {
    BenchmarkUtil b = new BenchmarkUtil(context, "metatype.bundle");
    benchmark = b;
    
    try {
      b.begin("start.metatype.loader");
      
      BundleActivator x = new MetatypeLoaderActivator();
      x.start(context);
      this.activators.add(x);
    } finally {
      b.end("start.metatype.loader");
    }
    
    try {
      b.begin("start.metatype.core");
      
      BundleActivator x = new com.zalnoren.mbs.impl.services.metatype.Activator();
      x.start(context);
      this.activators.add(x);
    } finally {
      b.end("start.metatype.core");
    }

    try {
      b.begin("start.metatype.compat");
      
      BundleActivator x = new MetatypeCompatibilityActivator();
      x.start(context);
      this.activators.add(x);
    } finally {
      b.end("start.metatype.compat");
    }
  }

  public void stop(BundleContext context) throws Exception {
    // Stops the activators in start order. Each failure is ignored so that one activator cannot
    // keep the others running.
    for (BundleActivator x : this.activators) {
      try {
        x.stop(context);
      } catch (Throwable t) {
        /* ignore */
      }
    }
    
    this.activators.clear();
    
    // The benchmark is closed last, after every activator has stopped.
    if (benchmark != null) {
      benchmark.close();
      benchmark = null;
    }
  }

}
