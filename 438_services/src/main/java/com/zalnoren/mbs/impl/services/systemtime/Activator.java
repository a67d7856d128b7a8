/*
 * Starts and stops the system time service bundle. start creates one TimeConfiguration instance
 * and shares it with the ManagedService registration, the SystemTimeAdmin implementation and a
 * polling thread. That thread sleeps for the configured period, compares the clock with the
 * expected wake-up time, and posts a SystemTimeEvent through the tracked EventAdmin when the gap
 * exceeds the tolerance. stop undoes start, ending the thread first, then closing the tracker and
 * unregistering both services.
 */
package com.zalnoren.mbs.impl.services.systemtime;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;
import com.zalnoren.mbs.services.systemtime.SystemTimeAdmin;
import com.zalnoren.mbs.services.systemtime.SystemTimeEvent;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {
  
  private ServiceRegistration<SystemTimeAdmin> regSystemTime;
  private ServiceRegistration<ManagedService> regManaged;
  
  TimeConfiguration config;
  ServiceTracker<EventAdmin,EventAdmin> eventAdminTracker;
  private Long oldTimeForSetMethod = new Long(System.currentTimeMillis()); 

  private Thread timeChangeDetector;

  public void start(BundleContext context) throws Exception {
    config = Configurable.createConfigurable(TimeConfiguration.class, 
                                                                 (Map) null);
    // One dictionary serves both registrations, so SERVICE_PID is overwritten before the second
    // one.
    Dictionary<String, Object> props = new Hashtable<String, Object>();
    
    // register managed service
    props.put(org.osgi.framework.Constants.SERVICE_PID, TimeConfiguration.class.getName());
    regManaged = context.registerService(ManagedService.class, config, props);
    
    // register system time admin service
    props.put(org.osgi.framework.Constants.SERVICE_PID, "SystemTimeService");
    props.put("service.exported.interfaces", new String[] {SystemTimeAdmin.class.getName()});
    props.put("remote.exported.methods", new String[] {
        "SystemTimeService/setCurrentTimeMillis",
        "SystemTimeService/syncHwClock"
    });
    // Opened before the admin service is registered, because the service calls getService on this
    // tracker when it posts events.
    eventAdminTracker = new ServiceTracker<EventAdmin, EventAdmin>(context, EventAdmin.class, null);
    eventAdminTracker.open();
    SystemTimeAdminImpl stsi = new SystemTimeAdminImpl(config, eventAdminTracker, oldTimeForSetMethod);
    regSystemTime = context.registerService(SystemTimeAdmin.class, 
                                            stsi, 
                                            props);
    // run time change detector
    timeChangeDetector = new Thread("Time change detection") {
      public void run() {
        long oldTime = System.currentTimeMillis();
        while (true) {
          // Read on each pass, so a new period takes effect from the next sleep.
          int pollTime = config.timeChangeCheckPeriod();
          try {
            Thread.sleep(pollTime);
          } catch (InterruptedException interruptedException) {
            // Ending run here is what lets stop shut the thread down.
            return; // interrupt thread
          }
          long newTime = System.currentTimeMillis();
          // Example: with a period of 1000, oldTime 10000 and newTime 17000, the gap is abs(17000
          // - 11000) = 6000. That exceeds the default 5000, so an event is posted. Normal
          // scheduling lag of a few ms stays far below the tolerance.
          if (Math.abs(newTime - (oldTime + pollTime)) > config.timeChangeTolerance()) {
            EventAdmin eventAdmin = eventAdminTracker.getService();
            if (null != eventAdmin) {
              eventAdmin.postEvent(new SystemTimeEvent(newTime, oldTime + pollTime));
            }
          }
          // Read again rather than reusing newTime, so time spent posting is not counted as a
          // clock jump on the next pass.
          oldTime = System.currentTimeMillis();
          oldTimeForSetMethod = new Long(oldTime);
        }
      }
    };
    timeChangeDetector.start();
  }

  public void stop(BundleContext context) throws InterruptedException {
    if (null != timeChangeDetector) {
      // interrupt the change detection thread
      timeChangeDetector.interrupt();
      // wait for the thread to die
      timeChangeDetector.join(1000);
      timeChangeDetector = null;
    }
    // Closed only after the thread is stopped, so the thread no longer calls getService on the
    // tracker.
    if (null != eventAdminTracker) {
      eventAdminTracker.close();
      eventAdminTracker = null;
    }
    if (null != regSystemTime) {
      regSystemTime.unregister();
      regSystemTime = null;
    }
    if (null != regManaged) {
      regManaged.unregister();
      regManaged = null;
    }
  }
}
