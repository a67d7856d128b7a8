/*
 * Exports root UPnPDevice services that are flagged for export by handing them to an SSDPClient. A
 * registration event, or importAllServices for devices already registered, takes a pooled
 * DeviceFinder, records the UDN in SSDPClient.PROCESSING_ROOT_DEVICES and runs the finder on
 * Shared.tp. The finder resolves the children named in UPnP.device.childrenUDN, records references
 * in refs, rootDevs and embDevs, and exports. ungetServices stops listening, waits for running
 * finders, then releases every remaining reference.
 */
package com.zalnoren.mbs.impl.services.upnp.export;

import com.zalnoren.mbs.impl.services.upnp.export.api.ExportedDevice;
import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.pool.ObjectCreator;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.time.Time;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPException;
import org.osgi.util.tracker.ServiceTracker;

public class ServiceImporter implements ServiceListener {

  /**
   * Index into Logger.dbgProps; the debug traces below run only when Logger.DEBUG and this flag
   * are both set.
   */
  private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.export.ServiceImporter");

  /**
   * Matches only root devices: an export flag and a UDN must be present and parentUDN absent;
   * embedded devices are reached through their root's childrenUDN list instead.
   */
  public static final String OBJECT_CALSS_FILTER =
      "(&(UPnP.export=*)(UPnP.device.UDN=*)"
          + "(!(UPnP.device.parentUDN=*))(ObjectClass=org.osgi.service.upnp.UPnPDevice))";

  private static final String IMPORTING_DEVICE_NAME_PREFIX = "[UPnPDriver.Export] -  Importing Device ";

  final BundleContext bc;

  /**
   * Every reference obtained with getService, roots and children alike; all access is synchronized
   * on the list itself.
   */
  final List refs = new LinkedList();

  /**
   * Root ServiceReference to its ExportedDevice; a missing entry tells unregisterDevice there is
   * nothing to release.
   */
  final Dictionary rootDevs = new Hashtable(5);

  /**
   * Child ExportedDevice to its own ServiceReference, so children can be released through the
   * root's embedded devices.
   */
  final Dictionary embDevs = new Hashtable(5);

  final SSDPClient server;

  /**
   * Finders taken from the pool and not yet finished, guarded and waited on through its own
   * monitor.
   */
  private final Set activeDeviceFinders = new HashSet();

  final ObjectPool finders = new ObjectPool(new DeviceFinder(), 4, 10, 4);

  public void serviceChanged(final ServiceEvent event) {
    final ServiceReference serviceRef = event.getServiceReference();
    String udn = (String) serviceRef.getProperty("UPnP.device.UDN");
    if (event.getType() == ServiceEvent.REGISTERED) {
      // Marked before being queued, so ungetServices cannot miss a finder whose task is still
      // pending.
      final DeviceFinder df = (DeviceFinder) finders.getObject();
      df.setEvent(serviceRef, this);
      markActiveDeviceFinder(df);
      try {
        if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
          Logger.trace(0, "ServiceImporter.java", 70, "ServiceImporter", "serviceChanged",
              "Processing registered event for " + udn, null);
        }
        // The entry must exist before the finder runs: an unregistration arriving meanwhile
        // removes it, and the finder's final check then undoes its export.
        synchronized (SSDPClient.PROCESSING_ROOT_DEVICES) {
          SSDPClient.PROCESSING_ROOT_DEVICES.put(udn, serviceRef);
        }
        Shared.tp.execute(df, IMPORTING_DEVICE_NAME_PREFIX + udn);
      } catch (Throwable t) {
        // Queuing failed, so this finder never runs; unmarking it keeps ungetServices from waiting
        // on it until the timeout.
        unmarkActiveDeviceFinder(df);
        Logger.trace(1, "ServiceImporter.java", 77, "ServiceImporter", "serviceChanged",
            "An error while importing UPnPDevice services", t);
      }
    } else if (event.getType() == ServiceEvent.UNREGISTERING) {
      if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
        Logger.trace(0, "ServiceImporter.java", 80, "ServiceImporter", "serviceChanged",
            "Processing unregistering event for " + udn, null);
      }
      synchronized (SSDPClient.PROCESSING_ROOT_DEVICES) {
        // A present entry means a finder is still importing this device; removing it is enough,
        // because that finder sees the entry gone after export and unregisters the device itself.
        boolean isProcessingDevice = null != SSDPClient.PROCESSING_ROOT_DEVICES.remove(udn);
        if (isProcessingDevice) {
          return;
        }
      }
      unregisterDevice(serviceRef, true);
    }
  }

  /**
   * Returns at once when the root is not in rootDevs, so a repeated call does nothing. Otherwise
   * releases each embedded child, then the root, and withdraws the export only when cancelExport
   * is true.
   */
  void unregisterDevice(final ServiceReference deviceServiceRef,
      boolean cancelExport) {
    ExportedDevice rootX =
        (ExportedDevice) rootDevs.remove(deviceServiceRef);
    if (null == rootX) {
      return;
    }
    ExportedDevice[] embX = rootX.getEmbeddedDevices();
    if (embX != null) {
      for (int i = 0; i < embX.length; i++) {
        ServiceReference esr = (ServiceReference) embDevs.remove(embX[i]);
        if (esr != null) {
          synchronized (refs) {
            refs.remove(esr);
          }
          bc.ungetService(esr);
        }
      }
    }
    bc.ungetService(deviceServiceRef);
    synchronized (refs) {
      refs.remove(deviceServiceRef);
    }
    if (cancelExport) {
      server.cancelExport(rootX);
    }
  }

  /**
   * Snapshot of the reference's properties keyed by property name, used as the ExportedDevice's
   * properties.
   */
  Map getDevProps(ServiceReference rootsr) {
    String[] rpnames = rootsr.getPropertyKeys();
    Map rprops = new HashMap(17);
    for (int i = 0; i < rpnames.length; i++) {
      rprops.put(rpnames[i], rootsr.getProperty(rpnames[i]));
    }
    return rprops;
  }

  public ServiceImporter(final SSDPClient server, final BundleContext bc) throws UPnPException {
    this.server = server;
    this.bc = bc;
    try {
      bc.addServiceListener(this, OBJECT_CALSS_FILTER);
    } catch (Throwable t) {
      Logger.trace(1, "ServiceImporter.java", 134, "ServiceImporter", "ServiceImporter",
          "The service listener cannot be added.", t);
      // Any failure to add the listener becomes a UPnPException with code 501 carrying the cause.
      throw new UPnPException(501, t.getMessage(), t);
    }
  }

  /**
   * Same steps as a REGISTERED event for each matching device already registered; an exception
   * stops the loop and unmarks only the finder taken last.
   */
  public void importAllServices() {
    DeviceFinder df = null;
    try {
      ServiceReference[] rf =
          bc.getServiceReferences(UPnPDevice.class.getName(), OBJECT_CALSS_FILTER);
      if (null != rf) {
        for (int i = 0; i < rf.length; i++) {
          df = (DeviceFinder) finders.getObject();
          df.setEvent(rf[i], this);
          markActiveDeviceFinder(df);
          String udn = (String) rf[i].getProperty("UPnP.device.UDN");
          if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
            Logger.trace(0, "ServiceImporter.java", 149, "ServiceImporter", "importAllServices",
                "ServiceImporter::importAllServices - Processing event for " + udn, null);
          }
          synchronized (SSDPClient.PROCESSING_ROOT_DEVICES) {
            SSDPClient.PROCESSING_ROOT_DEVICES.put(udn, rf[i]);
          }
          Shared.tp.execute(df, IMPORTING_DEVICE_NAME_PREFIX + udn);
        }
      }
    } catch (Exception e) {
      unmarkActiveDeviceFinder(df);
      Logger.trace(1, "ServiceImporter.java", 158, "ServiceImporter", "importAllServices",
          "An error while importing all UPnPDevice services.", e);
    }
  }

  public void ungetServices() {
    bc.removeServiceListener(this);
    synchronized (activeDeviceFinders) {
      long startTime = Time.getTick();
      long elapsedTime = 0;
      // The wait budget shrinks as time passes: with stopTimeout 5000 and a wake-up after 1200 ms,
      // the next wait is 3800 ms; interrupts just re-check the loop.
      while (!activeDeviceFinders.isEmpty() && elapsedTime < Shared.stopTimeout) {
        try {
          activeDeviceFinders.wait(Shared.stopTimeout - elapsedTime);
        } catch (InterruptedException e) {
        }
        elapsedTime = Time.getTick() - startTime;
      }
      if (!activeDeviceFinders.isEmpty()) {
        Logger.trace(1, "ServiceImporter.java", 176, "ServiceImporter", "ungetServices",
            "There are active device finders after " + Shared.stopTimeout + " milliseconds awaiting.");
      }
    }
    // Pops one reference at a time under the lock and does cancelExport and ungetService outside
    // it; only roots have a rootDevs entry, so children are just released.
    while (true) {
      ServiceReference sr = null;
      synchronized (refs) {
        if (!refs.isEmpty()) {
          sr = (ServiceReference) refs.get(0);
          refs.remove(0);
        }
      }
      if (sr == null) {
        break;
      }
      ExportedDevice root = (ExportedDevice) rootDevs.get(sr);
      if (null != root) {
        server.cancelExport(root);
      }
      bc.ungetService(sr);
    }

  }

  private void markActiveDeviceFinder(DeviceFinder deviceFinder) {
    synchronized (activeDeviceFinders) {
      activeDeviceFinders.add(deviceFinder);
    }
  }

  void unmarkActiveDeviceFinder(DeviceFinder deviceFinder) {
    if (null == deviceFinder) {
      return;
    }
    synchronized (activeDeviceFinders) {
      activeDeviceFinders.remove(deviceFinder);
      activeDeviceFinders.notifyAll();
    }
  }

  /**
   * Pooled task importing one root device; setEvent must be called before it is queued.
   */
  public class DeviceFinder implements Runnable, ObjectCreator {
    private ServiceReference event;

    private ServiceImporter source;

    public Object getInstance() {
      return new DeviceFinder();
    }

    public void setEvent(ServiceReference event, ServiceImporter source) {
      this.event = event;
      this.source = source;
    }

    public void run() {
      try {
        processDevice();
      } finally {
        // The pool is read before source is cleared, so a released finder holds no device or
        // importer.
        unmarkActiveDeviceFinder(this);
        ObjectPool op = source.finders;
        source = null;
        event = null;
        op.releaseObject(this);
      }
    }

    private void processDevice() {
      String udn = (String) event.getProperty("UPnP.device.UDN");
      UPnPDevice root = (UPnPDevice) source.bc.getService(event);
      // The service is already gone, so the entry is dropped and nothing is exported.
      if (null == root) {
        synchronized (SSDPClient.PROCESSING_ROOT_DEVICES) {
          SSDPClient.PROCESSING_ROOT_DEVICES.remove(udn);
        }
        return;
      }
      UPnPDevice[] childDevices = null;
      ServiceReference[] childrenServiceRefs = null;
      String[] childrenUDNs = (String[]) event.getProperty("UPnP.device.childrenUDN");
      if (childrenUDNs != null && childrenUDNs.length > 0) {
        childrenServiceRefs = new ServiceReference[childrenUDNs.length];
        childDevices = new UPnPDevice[childrenUDNs.length];
        try {
          for (int i = 0; i < childrenUDNs.length; i++) {
            String childDeviceFilter = "(&(UPnP.export=*)(UPnP.device.UDN="
                + childrenUDNs[i] + "))";
            ServiceReference[] childServiceRefs =
                source.bc.getServiceReferences(UPnPDevice.class.getName(), childDeviceFilter);
            if (null == childServiceRefs || 0 == childServiceRefs.length) {
              // the child may not be registered yet, so wait a bit for it
              ServiceTracker childDeviceTracker =
                  new ServiceTracker(source.bc,
                      source.bc.createFilter(childDeviceFilter), null);
              childDeviceTracker.open();
              // Blocks up to 2000 ms for a child not registered yet; if it still is missing, the
              // reference stays null and the error below is raised.
              childDeviceTracker.waitForService(2000);
              ServiceReference childDeviceSRef = childDeviceTracker.getServiceReference();
              childDeviceTracker.close();
              childrenServiceRefs[i] = childDeviceSRef;
            } else {
              childrenServiceRefs[i] = childServiceRefs[0];
            }

            if (null != childrenServiceRefs[i]) {
              childDevices[i] =
                  (UPnPDevice) source.bc.getService(childrenServiceRefs[i]);
            }
            if (null == childDevices[i]) {
              throw new IllegalArgumentException(
                  "Cannot find UPnP child device with UDN: " + childrenUDNs[i]);
            }
          }
        } catch (Exception e) {
          Logger.trace(2, "ServiceImporter.java", 280, "ServiceImporter.DeviceFinder",
              "run", "An error while accessing the children.", e);
          SSDPClient.PROCESSING_ROOT_DEVICES.remove(udn);
          // References are filled in order, so the first null marks where lookup stopped.
          for (int i = 0;
              i < childrenServiceRefs.length && null != childrenServiceRefs[i];
              i++) {
            source.bc.ungetService(childrenServiceRefs[i]);
          }
          return;
        }
      }
      ExportedDevice rootDevice =
          new ExportedDevice(root, source.getDevProps(event), null);
      if (childrenServiceRefs != null) {
        ExportedDevice[] childExportedDevices =
            new ExportedDevice[childrenServiceRefs.length];
        for (int i = 0; i < childrenServiceRefs.length; i++) {
          // Child references are recorded before export so unregisterDevice or ungetServices can
          // release them.
          synchronized (source.refs) {
            source.refs.add(childrenServiceRefs[i]);
          }
          childExportedDevices[i] =
              new ExportedDevice(childDevices[i], source.getDevProps(childrenServiceRefs[i]),
                  rootDevice);
          childExportedDevices[i].setServiceReference(childrenServiceRefs[i]);
          source.embDevs.put(childExportedDevices[i], childrenServiceRefs[i]);
        }
        rootDevice.setEmbeddedDevices(childExportedDevices);
      }
      try {
        synchronized (source.refs) {
          source.refs.add(event);
        }
        source.rootDevs.put(event, rootDevice);

        source.server.export(rootDevice);
        // if the device was unregistered (or replaced) while being exported, undo the export
        boolean cleanProcessingDevice = false;
        boolean cancelExport = true;
        // After export: the same reference still recorded (compareTo 0) keeps the export and
        // clears the entry; no entry means the device was unregistered meanwhile, so the export is
        // undone and cancelled; a different reference means the UDN was registered again, so that
        // entry is restored and this one is released without cancelExport.
        synchronized (SSDPClient.PROCESSING_ROOT_DEVICES) {
          ServiceReference processingDeviceSRef =
              (ServiceReference) SSDPClient.PROCESSING_ROOT_DEVICES.remove(udn);
          if (null != processingDeviceSRef) {
            if (0 != event.compareTo(processingDeviceSRef)) {
              cancelExport = false;
              SSDPClient.PROCESSING_ROOT_DEVICES.put(udn, processingDeviceSRef);
            } else {
              cleanProcessingDevice = true;
            }
          }
        }
        if (!cleanProcessingDevice) {
          source.unregisterDevice(event, cancelExport);
        }
      } catch (UPnPException upnpe) {
        // Export failed, so the entry is dropped and references released with cancelExport
        // skipped.
        SSDPClient.PROCESSING_ROOT_DEVICES.remove(udn);
        source.unregisterDevice(event, false);
        Logger.trace(2, "ServiceImporter.java", 330, "ServiceImporter.DeviceFinder",
            "run", "Exception while exporting the device: " + upnpe.getMessage(), upnpe);
      }
    }
  }
}
