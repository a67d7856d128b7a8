/*
 * Wraps an OSGi service reference for a device, driver or locator together with the service object
 * obtained for it, and tracks its lifecycle state and the covers it is attached to. The
 * constructor reads a driver's id, ranking and service id, or a device's pid and categories, from
 * the reference properties, and logs a fallback value when one is missing. Attachments are kept
 * only between a driver and a device, and removing the last one puts the state back to IDLE unless
 * it is UNINSTALLED. release marks the cover UNINSTALLED, ungets the service and can uninstall a
 * driver bundle that the device manager installed once nothing is attached.
 */
package com.zalnoren.mbs.impl.services.device;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

class Cover {

  /**
   * Type codes passed as coverType; the shown code gives special handling only to DEVICE and
   * DRIVER.
   */
  public static int DEVICE = 0;

  public static int DRIVER = 1;

  public static int LOCATOR = 2;

  ServiceReference coverRef;

  /**
   * Service object for coverRef; for a driver it is cast to Driver when matching, and release
   * ungets it.
   */
  Object           realService;

  protected int              coverState = Container.IDLE;

  protected int              coverType;

  /**
   * Created lazily and set back to null when the last attachment is removed, so both null and
   * empty mean not attached.
   */
  protected Vector           attachedTo;

  protected String[]         categories;

  protected String           name;

  /**
   * serviceID and serviceRanking are filled only for drivers and break ties between equal match
   * values.
   */
  protected long             serviceID;

  protected int              serviceRanking;

  protected boolean          installedByDM = false;

  protected String           pid;

  protected Bundle           bundle;

  protected Cover(int coverType, ServiceReference coverRef, Object realService, String name) {
    super();
    this.coverType = coverType;
    this.coverRef = coverRef;
    this.realService = realService;
    this.name = name;
    bundle = coverRef.getBundle();

    if (coverType == DRIVER) {
      try {
        // A non-String DRIVER_ID throws here, is logged, and leaves the name passed to the
        // constructor.
        this.name = (String) this.coverRef.getProperty("DRIVER_ID");
      } catch (Exception exc) {
        DeviceManagerActivator
          .error(NLS.fmt("[DM] Error getting DRIVER_ID from driver \"{0}\"",
                       realService), exc);
      }
      if (this.name == null) {
        this.name = bundle.getLocation();
        DeviceManagerActivator
          .info(NLS.fmt("[DM] Service property \"{0}\" missing in driver \"{1}\", so \"{2}\" is used.",
                        "DRIVER_ID",
                       realService,
                       this.name));
      }

      Integer ir = null;
      try {
        // A missing or non-Integer ranking leaves ir null, so the ranking defaults to 0.
        ir = (Integer)this.coverRef.getProperty(org.osgi.framework.Constants.SERVICE_RANKING);
      } catch (Exception e) {}
      if (ir != null) {
        serviceRanking = ir.intValue();
      } else {
        serviceRanking = 0;
        DeviceManagerActivator
          .info(NLS.fmt("[DM] Service property \"{0}\" missing in driver \"{1}\", so \"{2}\" is used.",
                        org.osgi.framework.Constants.SERVICE_RANKING,
                       this.name,
                       Integer.toString(serviceRanking)));
      }
      try {
        // A missing SERVICE_ID fails on unboxing null; the log then shows the field's current
        // value before it is set to 0.
        serviceID = ((Long)this.coverRef.getProperty(org.osgi.framework.Constants.SERVICE_ID)).longValue();
      } catch (Exception exc) {
        DeviceManagerActivator
          .info(NLS.fmt("[DM] Service property \"{0}\" missing in driver \"{1}\", so \"{2}\" is used.",
                        org.osgi.framework.Constants.SERVICE_ID,
                       this.name,
                       Long.toString(serviceID)));
        serviceID = 0;
      }
    }
    if (coverType == DEVICE) {
      try {
        pid = (String)this.coverRef.getProperty(org.osgi.framework.Constants.SERVICE_PID);
      } catch (Exception exc) {
        DeviceManagerActivator
          .error(NLS.fmt("[DM] Error getting SERVICE_PID from device \"{0}\"",
                       this.name), exc);
      }
      // Stays null when DEVICE_CATEGORY is absent or is neither a String nor a String array.
      categories = getDeviceCategory(this.coverRef);
    }
  }

  protected void setCoverState(int state) {
    if (state != Container.IDLE && state != Container.ATTACHING && state != Container.ATTACHED
        && state != Container.UNINSTALLED) {
      throw new IllegalArgumentException("Incorrect device state: " + state);
    }
    // UNINSTALLED is terminal: once set, later calls only log and the state never changes again.
    if (coverState == Container.UNINSTALLED) {
      if (state != Container.UNINSTALLED) {
        DeviceManagerActivator.error("!1.Tried to unset UNINSTALLED state!New state is "
                                    + state,
                                     new Exception());
      } else {
        DeviceManagerActivator.info("Set UNINSTALLED state twice!");
      }
    } else {
      coverState = state;
    }
  }

  protected final int getCoverType() {
    return coverType;
  }

  protected int getCoverState() {
    return coverState;
  }

  /**
   * The reference's bundle becomes null once the service is unregistered, so this also detects a
   * vanished service.
   */
  protected boolean isOperable() {
    return coverRef != null && coverRef.getBundle() != null;
  }

  protected void attachTo(Cover cover) {
    // Only driver-device pairs are recorded; any other pairing is ignored, and the same cover
    // added twice is stored twice.
    if ((getCoverType() == DRIVER && cover.getCoverType() == DEVICE)
      || (getCoverType() == DEVICE && cover.getCoverType() == DRIVER)) {
      if (attachedTo == null) {
        attachedTo = new Vector(2, 2);
      }
      attachedTo.addElement(cover);
    }
  }

  protected void removeAttachment(Cover cover) {
    if (attachedTo != null) {
      attachedTo.removeElement(cover);
      // Dropping the last attachment returns the cover to IDLE, but never revives an UNINSTALLED
      // one.
      if (attachedTo.size() == 0) {
    		synchronized (this) {
	          if (coverState != Container.UNINSTALLED) {
	             coverState = Container.IDLE;
	          }
    		}
        attachedTo = null;
      }
    }
  }

  protected Cover[] getAttachments() {
    // Returns null rather than an empty array, so callers must check for null.
    if (attachedTo == null || attachedTo.size() == 0) {
      return null;
    }
    Cover[] result;

    synchronized (attachedTo) {
      result = new Cover[attachedTo.size()];
      attachedTo.copyInto(result);
    }
    return result;
  }

  protected boolean isAttached() {
    return attachedTo != null && attachedTo.size() > 0;
  }

  protected String[] getCategopries() {
    return categories;
  }

  protected void setInstalledByDM() {
    if (coverType == DRIVER) {
      installedByDM = true;
    }
  }

  protected boolean isInstalledByDM() {
    return (coverType == DRIVER && installedByDM);
  }

  /**
   * State change and unget happen under the lock; the bundle uninstall runs outside it.
   */
  void release(boolean uninstall) {
    Bundle bundle = null;
    synchronized (this) {
      if (!isAttached()) {
        attachedTo = null;
      }
      coverState = Container.UNINSTALLED;

      if (coverRef == null) {
        return;
      }
      this.bundle = null;
      // The bundle is read before coverRef is cleared, because it cannot be reached afterwards.
      bundle = coverRef.getBundle();
      // coverRef is cleared only when a service object was held; otherwise the reference stays
      // set.
      if (realService != null) {
        DeviceManagerActivator.bc.ungetService(coverRef);
        realService = null;
        coverRef = null;
      }
    }
    // Only a driver installed by the device manager, with no attachments, and only when the caller
    // asks, is uninstalled.
    if (installedByDM && !isAttached() && uninstall && bundle != null) {
      try {
        bundle.uninstall();
      } catch (Exception e) {
        DeviceManagerActivator
          .error(NLS.fmt("[DM] Failed to UNINSTALL driver \"{0}\"",
                         name), e);
      }
    }
    name = null;
  }

  protected Object getProperty(String key) {
    return (coverRef == null) ? null : coverRef.getProperty(key);
  }

  private static String[] getDeviceCategory(ServiceReference coverRef) {
    Object result = coverRef.getProperty("DEVICE_CATEGORY");
    String[] categories = null;

    if (result instanceof String[]) {
      categories = (String[]) result;
    } else if (result instanceof String) {
      categories = new String[]{(String)result};
    }
    return categories;
  }

  /**
   * A released cover has a null coverRef and so equals nothing, not even itself.
   */
  public boolean equals(Object c){
    if (c != null && c instanceof Cover){
      Cover cover = (Cover)c;
      if (coverRef != null){
        return coverType == cover.coverType &&
               coverRef.equals(cover.coverRef) &&
               serviceID == cover.serviceID;
      }
    }
    return false;
  }

  /**
   * Unlike removeAttachment, this empties the list without resetting the state or nulling the
   * vector.
   */
  protected synchronized void removeAttachments(){
    if (attachedTo != null) {
      synchronized(attachedTo){
        attachedTo.removeAllElements();
      }
    }
  }
  
  public boolean canUninstall(){
    return coverType == DRIVER && !isAttached() && installedByDM;
  }

}
