/*
 * Serves as the service factory for the device manager's pluggable command set and drives the
 * matching of devices to drivers. startDM builds the Container, the idle-driver uninstaller and
 * the attach logger, initializes the container and registers itself under the PluggableCommands
 * name; stopDM undoes this and stops the attachment thread. startAttachment queues a DriverFinder
 * for a cover on a single, lazily started attachment thread, and selectDeviceDriver picks the
 * best-matching driver for a device.
 */
package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.mbs.framework.event.EventThread;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.ref.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.device.Driver;

class DeviceManager implements ServiceFactory {

  protected BundleContext            bc;

  protected Container                container;

  protected DeviceManagerActivator   activator;

  protected Log                      log;

  protected AttachmentThread         attachmentThread;

  protected IdleDriverUninstaller    uninstaller;

  protected AttachLogger             logger;

  protected DeviceManagerPlugableCommands commands;

  protected ServiceRegistration      commandsReg;

  DeviceManager(BundleContext bc, DeviceManagerActivator activator, Log log) {
    super();
    this.bc = bc;
    this.activator = activator;
    this.log = log;
  }

  protected void startDM() {

    container = new Container(bc, this);

    // The uninstaller and logger need the container, so it is created first; initContainer runs
    // only after both exist.
    uninstaller = new IdleDriverUninstaller(container);
    logger = new AttachLogger(uninstaller);
    container.initContainer();

    Hashtable properties = new Hashtable(3);

    properties.put("group", "dm");
    properties.put("description", "Holds the commands of the DeviceManager Bundle");
    // Registering this factory means getService is called for each requesting bundle.
    commandsReg = bc.registerService(PluggableCommands.class.getName(),
                                      this,
                                      properties);
  }

  protected void stopDM() {

    // Must follow startDM, since the uninstaller is only created there.
    uninstaller.release();
    if (commandsReg != null) {
      commandsReg.unregister();
    }
    commands = null;

    commandsReg = null;

    // Same lock as startAttachment and setAttachmentThread, so the thread is not swapped while it
    // is stopped.
    synchronized (this) {
      if (attachmentThread != null) {
        attachmentThread.stop();
      }
    }
  }

  protected void startAttachment(Cover cover) {
    synchronized (this) {
      // Only one attachment thread is ever started, in the caller's thread group at priority 5;
      // later covers are queued on it.
      if (attachmentThread == null) {
        attachmentThread = new AttachmentThread(Thread.currentThread().getThreadGroup(),
                                                "Device Attachment Thread",
                                                 5, this);
        ((EventThread)attachmentThread).start();
      }
      attachmentThread.addEvent(new DriverFinder(container, cover, this), false);
    }
  }

  public synchronized void setAttachmentThread(AttachmentThread attachmentThread) {
    this.attachmentThread = attachmentThread;
  }

  // Highest match wins; ties go to the higher service ranking, then to the lower service id.
  protected static Cover selectDeviceDriver(
    Enumeration en, Cover device, Vector excluded) {

    // Only drivers with a positive match are candidates, since maxMatch starts at 0 and lower
    // values never win. Example: matches (3, ranking 0, id 10), (3, ranking 5, id 20), (3, ranking
    // 5, id 7) give the first, then the second by ranking, then the third by lower id.
    if (en == null) {
      return null;
    }
    Cover tempRef = null, tempDriver = null;
    int maxMatch = 0;
    int maxServiceRanking = Integer.MIN_VALUE;
    long minServiceID = Long.MAX_VALUE;

    while (en.hasMoreElements()) {
      // The device is rechecked on each pass, so uninstalling it during the scan aborts with null.
      synchronized (device) {
        if (device.getCoverState() == Container.UNINSTALLED) {
          return null;
        }
      }
      tempDriver = (Cover) en.nextElement();
      synchronized (tempDriver) {
        if (tempDriver.getCoverState() == Container.UNINSTALLED) {
          continue;
        }
      }
      if (excluded != null && excluded.indexOf(tempDriver) > -1) {
        continue;
      }
      try {
        ServiceReference temp = null;
        // The reference is read under the device lock so release cannot clear it mid-read; match
        // itself runs outside the lock.
        synchronized (device) {
          if (device.getCoverState() == Container.UNINSTALLED) {
            return null;
          }
          temp = device.coverRef;
        }

        int currentMatch = ((Driver) tempDriver.realService).match(temp);
        if (currentMatch == 0) {
          continue;
        }
        if (currentMatch > maxMatch) {
          tempRef = tempDriver;
          maxMatch = currentMatch;
          maxServiceRanking = tempRef.serviceRanking;
          minServiceID = tempRef.serviceID;
        } else if (currentMatch == maxMatch) {
          if (tempDriver.serviceRanking > maxServiceRanking) {
            maxServiceRanking = tempDriver.serviceRanking;
            minServiceID = tempDriver.serviceID;
            tempRef = tempDriver;
          } else if (tempDriver.serviceRanking == maxServiceRanking) {
            if (tempDriver.serviceID < minServiceID) {
              minServiceID = tempDriver.serviceID;
              tempRef = tempDriver;
            }
          }
        }
      } catch (Throwable t) {
        // A driver whose match throws, or whose service is not a Driver, is reported and skipped.
        t.printStackTrace();
      }
    }
    if (tempRef != null) {
      // A winner uninstalled during the scan is not returned.
      synchronized (tempRef) {
        if (tempRef.getCoverState() == Container.UNINSTALLED) {
          return null;
        }
      }
    }
    synchronized (device) {
      if (device.getCoverState() == Container.UNINSTALLED) {
        return null;
      }
    }

    return tempRef;
  }

  public Object getService(Bundle b, ServiceRegistration sr) {
    // Any registration other than commandsReg gets null; while commandsReg is still null the
    // request is served.
    if (sr != commandsReg && commandsReg!=null) {
      return null;
    }
    if (commands == null) {
      // Created once and shared by all requesting bundles until stopDM clears it.
      commands = new DeviceManagerPlugableCommands(container);
    }
    return commands;
  }

  /**
   * Nothing is released here; the shared commands object outlives each bundle's use.
   */
  public void ungetService(Bundle b, ServiceRegistration sr, Object service) {
  }
}
