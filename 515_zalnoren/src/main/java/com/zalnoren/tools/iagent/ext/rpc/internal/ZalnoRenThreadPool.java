/*
 * Adapts a ThreadPoolManager service into the agent's ThreadPool type: register stores the manager
 * and publishes this object as a ThreadPool service, after which enqueueWork hands each Runnable
 * to the manager under WORKER_NAME. enqueueWork and unregister both rely on register having run
 * first.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.threadpool.ThreadPool;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

final class ZalnoRenThreadPool extends ThreadPool implements Unregisterable {
  public ZalnoRenThreadPool() {
    super();
  }

  public synchronized void register(final BundleContext bc, final Object srvObject) {
    manager = (ThreadPoolManager) srvObject;
    // The class lookup is cached in the static field, so later registrations skip Class.forName.
    registration = bc.registerService((threadPoolClass == null ?
        (threadPoolClass = classForName("com.zalnoren.tools.iagent.threadpool.ThreadPool") ) :
        threadPoolClass).getName(), this, null);
  }

  public void enqueueWork(final Runnable closer) {
    manager.execute(closer, WORKER_NAME);
  }

  public void unregister() {
    registration.unregister();
  }

  private ThreadPoolManager manager;

  private ServiceRegistration registration; // the thread pool service registered

  /** Cached class Class */
  static Class threadPoolClass;

  /**
   * Loads the named class, reporting a missing class as NoClassDefFoundError.
   */
  static Class classForName(final String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
