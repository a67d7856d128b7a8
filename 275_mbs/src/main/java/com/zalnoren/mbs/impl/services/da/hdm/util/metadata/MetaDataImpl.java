/*
 * Tracks the MetaDataManager service and offers static helpers that read object class definitions
 * and versions from it. open starts the tracker only when a bundle context exists and a
 * HomeDeviceAdmin can be obtained, close stops it, and getMetaDataManager returns null while it is
 * stopped.
 */
package com.zalnoren.mbs.impl.services.da.hdm.util.metadata;

import com.zalnoren.mbs.impl.services.da.hdm.util.Activator;
import com.zalnoren.mbs.impl.services.da.hdm.util.Log;
import com.zalnoren.mbs.services.hdm.HomeDeviceAdmin;
import com.zalnoren.util.common.PropertyUtils;

import org.welnetra.services.metatype.MetaDataManager;
import org.welnetra.services.metatype.MetaTypeProviderExtern;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.util.tracker.ServiceTracker;

public class MetaDataImpl {
	
  private static final String HDA =  HomeDeviceAdmin.class.getName();
  
  private ServiceTracker<MetaDataManager, MetaDataManager> metaDataManagerTracker = null;

  public MetaDataImpl() {}

  /**
   * A repeated call while open does nothing; if the context or HomeDeviceAdmin is missing, the
   * tracker stays null and a later call can retry.
   */
  public synchronized void open() {
    if (metaDataManagerTracker != null) {
      return; // the service is already open
    }
    // begin open
    BundleContext bc = Activator.bc;
    if (bc == null) {
      return;
    }
    if (hasNoHomeDeviceAdmin(bc)) {
      return;
    }
    try {
      metaDataManagerTracker = new ServiceTracker<>(bc, MetaDataManager.class.getName(), null);
      metaDataManagerTracker.open();
    } catch (Throwable t) {
      Log.errorMetaData(t.getMessage(), t);
      close();
    }
  }
  
  private static boolean getBooleanValue(BundleContext bc, String property, boolean defaultValue) {
    String value = PropertyUtils.getProperty(bc, property, null);
    return (value == null) ? defaultValue : value.equalsIgnoreCase("true");
  }
  
  /**
   * Availability is tested by actually getting the service and then releasing it. Any failure
   * counts as absent, but a failure while releasing is ignored.
   */
  private static boolean hasNoHomeDeviceAdmin(BundleContext bc) {
    ServiceReference ref;
    try {
      ref = bc.getServiceReference(HDA);
      if (ref == null) {
        return true;
      }
      Object service = bc.getService(ref);
      if (service == null) {
        return true;
      }
    } catch (Throwable t) {
      Log.errorMetaData(t.getMessage(), t);
      return true;
    }
    try {
      bc.ungetService(ref);
    } catch (Throwable t) {}
    return false; // HomeDeviceAdmin is available
  }

  public synchronized void close() {
    if (metaDataManagerTracker != null) {
      metaDataManagerTracker.close();
      metaDataManagerTracker = null;
    }
  }
  
  /**
   * Returns null when there is no manager, no provider for the pid, or any error (logged). The
   * missing-provider message is logged only when dcType is null.
   */
  public static ObjectClassDefinition getOCD(String pid, MetaDataManager metaDataManager, String dcType) {
    if (metaDataManager == null) {
      if (com.zalnoren.mbs.impl.services.da.hdm.util.Log.getDebugMetaData()) {
        Log.debugMetaData("No metadata manager");
      }
      return null;
    }
    try {
      MetaTypeProviderExtern aggregatedMetaTypeProvider = metaDataManager.
          getAggregatedMetaTypeProvider(pid);
      if (aggregatedMetaTypeProvider == null) {
        if (dcType == null && com.zalnoren.mbs.impl.services.da.hdm.util.Log.getDebugMetaData()) {
          Log.debugMetaData("There is no meta type provider of pid " + pid);
        }
        return null;
      }
      return ((MetaTypeProvider) aggregatedMetaTypeProvider).getObjectClassDefinition(pid, null);
    } catch (Throwable t) {
      Log.errorMetaData("Cannot get object class definition for pid " + pid, t);
    }
    return null;
  }

  public static String getVersion(String pid, MetaDataManager metaDataManager) {
    return metaDataManager.getMetaTypeProviderVersion(pid);
  }
  
  public MetaDataManager getMetaDataManager() {
   // Copied to a local so that the null check and getService use the same tracker even if close
   // clears the field concurrently.
   ServiceTracker<MetaDataManager, MetaDataManager> metaDataManagerTracker = this.metaDataManagerTracker;
   return (metaDataManagerTracker != null) ? metaDataManagerTracker.getService() : null;
 }
  
}
