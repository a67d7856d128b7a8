package com.zalnoren.mbs.impl.services.jsonrpc.event;

import com.zalnoren.mbs.services.remote.event.util.MarshallerTracker;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activate class controlling the proper start of the Remote Events over JsonRPC.
 * 
 */
public class Activator implements BundleActivator {

  /**
   * Remote Event implementation service.
   */
  private RemoteEventsImpl service; 
  
  /**
   * The log.
   */
  static Log log;
  
  /**
   * Tracker used to find the introspector for an event topic.
   */
  static MarshallerTracker mTracker; 
  
  private final com.zalnoren.mbs.impl.services.jsonrpc.event.json.Activator plainServiceActivator = new com.zalnoren.mbs.impl.services.jsonrpc.event.json.Activator();

  /**
   * Order matters: the log, tracker and event service are created before the plain JSON activator
   * starts, the log first as the tracker is given it.
   */
  public void start(BundleContext bc) throws Exception {
    log = new Log(bc);
    mTracker = new MarshallerTracker(bc, log);
    service = new RemoteEventsImpl(bc);
    service.activate();
    plainServiceActivator.start(bc);
  }

  /**
   * Teardown runs in the reverse order of start, beginning with the plain JSON activator.
   */
  public void stop(BundleContext bc) throws Exception {
    plainServiceActivator.stop(bc);
    
    if (service != null) {
      service.deactivate();
      service = null;
    }
    
    mTracker.close();
    mTracker = null;
    log.close();
    log = null;
  }
  
  /**
   * Returns null while the bundle is stopped, because the tracker is cleared in stop. Callers must
   * handle a null introspector.
   */
  public static Introspector findIntrospector(final String topic) {
    MarshallerTracker l_mTracker = mTracker;
    if (l_mTracker == null) {
      return null;
    }
    return l_mTracker.findIntrospector(topic);
  }
}
