/*
 * Feeds peripheral descriptors parsed from property files to a PeripheralAdmin service and keeps
 * them in step with the bundles that are running. A bundle names its files in the
 * Peripheral-DescriptorList manifest header, and runLoader parses each of them with
 * PropertyLoader. When the bundle starts, and when an admin registers, this bundle's own files
 * replace the admin's descriptor set and the other active bundles' files are then added. After
 * that, a bundle that starts adds its descriptors and a bundle that stops removes them by UID.
 */
package com.zalnoren.mbs.impl.services.peripheral.proploader;

import com.zalnoren.mbs.services.peripheral.PeripheralAdmin;
import com.zalnoren.mbs.services.peripheral.PeripheralDescriptor;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Activator class of the property loader bundle. This bundle gathers information from property files 
 * included in the bundles (and in itself), parses it and passes it to the <code>PeripheralAdmin</code>.
 *
 */
public class Activator implements BundleActivator, ServiceListener, SynchronousBundleListener {

  private ServiceReference peripheralAdminSrvRef;
  private PeripheralAdmin peripheralAdmin;
  
  /**
   * Static so that the static logError, called from PropertyLoader, can reach the log; both are
   * set in start and cleared in stop.
   */
  private static BundleContext context;
  private static Log log;
  
  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception {
    Activator.context = context;
    log = new Log(Activator.context);
    peripheralAdminSrvRef = context.getServiceReference(PeripheralAdmin.class.getName());
    peripheralAdmin = null;
    if (peripheralAdminSrvRef != null) {
      peripheralAdmin = (PeripheralAdmin) context.getService(peripheralAdminSrvRef);
    }
    
    // Added before the initial scan so that bundles starting during it still produce events.
    context.addBundleListener(this);
    if (peripheralAdmin != null) {
      runLoader(context.getBundle(), true);
      checkBundles(true);
    }
    context.addServiceListener(this, "(objectClass=" + PeripheralAdmin.class.getName() + ")");
  }

  /*
   * (non-Javadoc)
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) {
    if (peripheralAdmin != null) {
      peripheralAdmin.setDescriptors(null);
      context.ungetService(peripheralAdminSrvRef);
      peripheralAdmin = null;
      peripheralAdminSrvRef = null;
    }
    
    context.removeServiceListener(this);
    context.removeBundleListener(this);
    // The static log is nulled after closing, so later logError calls do nothing.
    log.close();
    log = null;
    Activator.context = null;
  }

  /**
   * For this bundle with add set, the parsed list replaces the admin's descriptors; in every other
   * case each descriptor is added, or removed by its UID. When no admin is held, the files are
   * parsed but nothing is passed on.
   */
  private void runLoader(Bundle bundle, boolean add) throws IOException {
    String files = checkDescrList(bundle); 
    if (files == null) {
      return;
    }
    // Paths are comma separated and trimmed, and empty segments are dropped. A path that
    // getResource cannot resolve, or whose stream fails to open, is skipped.
    StringTokenizer tokenizer = new StringTokenizer(files, ",");
    List descrList = new ArrayList(tokenizer.countTokens());
    while (tokenizer.hasMoreTokens()) {
      URL url = bundle.getResource(tokenizer.nextToken().trim());
      if (url != null) {
        InputStream stream;
        try {
          stream = url.openStream();
        } catch (IOException ioe) {
          continue;
        }
        if (stream != null) {
          // A parse exception from descriptorFactory is not caught here and ends the whole list.
          descrList.add(PropertyLoader.descriptorFactory(stream));
          stream.close();
        }
      }
    }
    
    // An empty result leaves the admin untouched, even for this bundle's own replace path.
    if (peripheralAdmin != null && !descrList.isEmpty()) {
      if (bundle == context.getBundle() && add) {
        peripheralAdmin.setDescriptors((PeripheralDescriptor[]) descrList.toArray(new PeripheralDescriptor[descrList.size()]));
        return;
      }
      for (Iterator iter = descrList.iterator(); iter.hasNext(); ) {
        // iter.next runs inside the try, so a descriptor rejected with IllegalArgumentException is
        // already consumed and the loop goes on to the next one.
        try {
          if (add) {
            peripheralAdmin.addDescriptor((PeripheralDescriptor) iter.next());
          } else {
            peripheralAdmin.removeDescriptor(((PeripheralDescriptor) iter.next()).getUID());
          }
        } catch (IllegalArgumentException iae) {
          continue; //skip descriptors rejected by the admin
        }
      }
    }
  }
  
  /*
   * (non-Javadoc)
   * @see org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.ServiceEvent)
   */
  public void serviceChanged(ServiceEvent srvEvent) {
    if (srvEvent.getType() == ServiceEvent.REGISTERED) {
      peripheralAdminSrvRef = context.getServiceReference(PeripheralAdmin.class.getName());
      peripheralAdmin = null;
      if (peripheralAdminSrvRef != null) {
        peripheralAdmin = (PeripheralAdmin) context.getService(peripheralAdminSrvRef);
      }
      try {
        // A newly registered admin gets the descriptors of every bundle already running. This
        // bundle's own files go first, since they replace the admin's whole descriptor set.
        runLoader(context.getBundle(), true);
        checkBundles(true);
      } catch (Exception e) {
        // Checked exceptions from loading are rethrown unchecked because serviceChanged cannot
        // declare them.
        throw new RuntimeException(e);
      }
    } else if (srvEvent.getType() == ServiceEvent.UNREGISTERING) {
      if (peripheralAdmin != null) {
        context.ungetService(peripheralAdminSrvRef);
        peripheralAdmin = null;
        peripheralAdminSrvRef = null;
      }
    }
  }
  
  
  /*
   * (non-Javadoc)
   * @see org.osgi.framework.SynchronousBundleListener#bundleChanged(org.osgi.framework.BundleEvent)
   */
  public void bundleChanged(BundleEvent event) {
    Bundle bundle = event.getBundle();
    // Events from this bundle, and from bundles without the header, are ignored; event types other
    // than STARTED and STOPPING do nothing.
    if (bundle != context.getBundle() && checkDescrList(bundle) != null) {
      if (event.getType() == BundleEvent.STARTED) {
        bundleEvent(bundle, true);
      } else if (event.getType() == BundleEvent.STOPPING) {
        bundleEvent(bundle, false);
      }
    }
  }

  private void bundleEvent(Bundle bundle, boolean add) {
    if (add && bundle.getState() != Bundle.ACTIVE) {
      return; //descriptors are only added for active bundles
    }

    // Removal runs in any bundle state. Checked exceptions are wrapped because the callers are
    // listener methods.
    try {
      runLoader(bundle, add);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Visits the installed bundles from last to first and skips this bundle; bundleEvent then skips
   * adding for any bundle that is not active.
   */
  private void checkBundles(boolean add) {
    Bundle[] bundles = context.getBundles();
    if (bundles == null) {
      return;
    }
    
    for (int i = bundles.length - 1; i >= 0; i--) {
      if (bundles[i] != context.getBundle() && checkDescrList(bundles[i]) != null) {
        bundleEvent(bundles[i], add);
      }
    }
  }

  private static String checkDescrList(Bundle bundle) {
    Dictionary headers = bundle.getHeaders();
    return headers != null ? (String) headers.get("Peripheral-DescriptorList") : null;
  }

  /**
   * Does nothing when no log is set, and swallows any failure while logging, so a parse error is
   * never turned into a logging error.
   */
  static void logError(String msg, Throwable ex) {
    try {
      if (log != null) {
        log.error(msg, ex);
      }
    } catch (Exception e) {
      //can't log
    }
  }
}
